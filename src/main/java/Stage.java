/**
 * A screen with completion check, per-update logic and drawing.
 */
public interface Stage
{
  abstract boolean isFinished();
  abstract void update();
  abstract void render();
}
