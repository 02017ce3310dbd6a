import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** One phone for the run: the start-up first, the exit last. */
@RunWith(Suite.class)
@Suite.SuiteClasses({StartUpTest.class, StageTest.class, FightTest.class, LifeCycleTest.class})
public class AllTests {
}
