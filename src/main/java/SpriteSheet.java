import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet {

	Image image;
	int	type = -1;
	byte[] head;
	byte[] body;
	byte[][] frames;
	byte[][] frameData;
	byte[]  frameCounts;
	byte[]  palette;
	short[] offsets;
      
	/**
	 * Maps the sheet's entity type to one of the shared GameCanvas images. Types outside 0-10,
	 * including the initial -1, leave image unchanged. The result is always true.
	 */
	final boolean updateImage(){
		switch(type){
			case 0:
				image = GameCanvas.player1Image;
				break;
			case 3:
				image = GameCanvas.player2Image;
				break;
			case 4:
				image = GameCanvas.player3Image;
				break;
			case 1:
				image = GameCanvas.ceoImage;
				break;
			case 2:
				image = GameCanvas.potionImage;
				break;
			case 5:
				image = GameCanvas.skillImage;
				break;
			case 6:
				image = GameCanvas.fireImage;
				break;
			case 7:
				image = GameCanvas.windImage;
				break;
			case 8:
				image = GameCanvas.npc0Image;
				break;
			case 9:
				image = GameCanvas.npc1Image;
				break;
			case 10:
				image = GameCanvas.npc2Image;
				break;
			}
		return true;
	}

	

          /**
           * The frame number n of the state, or -1 when state or n is out of range. Entries are
           * stored in pairs, so n selects the even index n*2; n=3 reads index 6.
           */
          public final int getFrameValue(int state,int n){
            if(state<0 ||state>= frameCounts.length) return -1;
            if(n<0 || n>= frameCounts[state]) return -1;
            return frameData[state][n<<1];
          }

          /**
           * The delay stored after frame n of the state, or 0 when out of range.
           */
          public final byte getFrameDelay(int state,int n){
            if(state<0 ||state>= frameCounts.length) return 0;
            if(n<0 || n>= frameCounts[state]) return 0;
            return frameData[state][(n<<1)+1];
          }

          public final int getNumFrames(int state){
            if(state<0 ||state>= frameCounts.length) return 0;
            return frameCounts[state];
          }

          /**
           * Draws frames[frame] (x, y, w, h in the image) with its bottom centre at (x, y),
           * mirrored by flipX and flipY. A frame of width 0 draws nothing.
           */
          public final void blit(int x,int y,boolean flipX,boolean flipY,int frame,int slot){
            if(image==null || frame<0 || frame>=frames.length) return;
            byte[] f = frames[frame];
            int w = f[2]&0xFF, h = f[3]&0xFF;
            if(w==0) return;
            int transform = flipX ? (flipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
                                  : (flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
            GameCanvas.graphics.drawRegion(image, f[0]&0xFF, f[1]&0xFF, w, h, transform, x, y, Graphics.BOTTOM|Graphics.HCENTER);
          }
        
        
        
}
