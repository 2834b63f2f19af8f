/*
 * Drives the command chain machinery on a real activity under Robolectric. Each test builds a
 * chain through the shared CommandLogicController on a retained fragment whose target is a plain
 * fragment. It then waits on the main looper until the chain has no start command left. One test
 * pauses the activity to show that the background step runs while the UI step is held until
 * resume. The other shows that a popup command suspends the chain until resume is called on it.
 * The REST tests reuse waitUntil.
 */
package de.velnerex.crm.core.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import de.velnerex.crm.R;
import de.velnerex.crm.module.view.command.HandlePopupCommand;
import de.velnerex.crm.module.view.dialog.ConfirmMessageDialogFragment;
import de.velnerex.crm.util.vo.DialogConfigurationVO;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * A command's result reaches the UI only while the retained fragment is resumed, and a popup holds
 * its chain until it is answered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommandFrameworkTest {

    private ActivityController<AppCompatActivity> mController;
    private RetainedFragment mRetainedFragment;

    /** Records where the chain has got to. */
    static class ProbeCommand extends AbstractCommand {
        /**
         * Volatile because runCommandCall sets it on the command's thread, while the test reads it
         * from the main thread in waitUntil's loop.
         */
        volatile boolean mRan;
        boolean mShown;

        @Override
        protected boolean runCommandCall() {
            mRan = true;
            // Calls through to the base step, so the chain gets its normal result and moves on to
            // the next command.
            return super.runCommandCall();
        }

        @Override
        protected boolean handleResultInUI() {
            mShown = true;
            return super.handleResultInUI();
        }
    }

    @Before
    public void setUp() {
        // The theme is set before setup because AppCompatActivity needs an AppCompat theme; setup
        // then drives the activity to resumed.
        mController = Robolectric.buildActivity(AppCompatActivity.class);
        mController.get().setTheme(R.style.AppTheme);
        mController.setup();
        Fragment target = new Fragment();
        // commitNow attaches each fragment at once, so the retained fragment has reached the
        // activity's resumed state before any test creates a chain.
        mController.get().getSupportFragmentManager().beginTransaction().add(target, "TARGET").commitNow();
        mRetainedFragment = new RetainedFragment();
        mRetainedFragment.setTargetFragment(target, 0);
        mRetainedFragment.setCommandLogicController(CommandLogicController.getINSTANCE());
        mController.get().getSupportFragmentManager().beginTransaction().add(mRetainedFragment, "RETAINED").commitNow();
    }

    @Test
    public void resultWaitsUntilTheRetainedFragmentIsResumed() {
        // Pausing the activity also pauses its fragments, which is the state in which the result
        // has to wait.
        mController.pause();
        ProbeCommand probe = new ProbeCommand();
        CommandChain chain = CommandLogicController.getINSTANCE().createCommandChain(mRetainedFragment, probe);
        // The start command is null once the chain has run through. Here that happens while
        // paused, so it marks the end of the background step, not the UI step.
        waitUntil(() -> chain.getStartCommand() == null);
        assertTrue(probe.mRan);
        assertFalse(probe.mShown);

        mController.resume();
        // Idles the main looper so that whatever the resume queued runs before mShown is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(probe.mShown);
    }

    @Test
    public void popupHoldsTheChainUntilAnswered() {
        DialogConfigurationVO config = new DialogConfigurationVO();
        // The caller id is also the tag under which the dialog fragment is added, which is how the
        // test finds it below.
        config.mDialogCallerId = "DELETE_ACTION";
        config.mMessage = "Delete?";
        config.mPositiveButtonText = "Yes";
        ProbeCommand next = new ProbeCommand();
        CommandChain chain = CommandLogicController.getINSTANCE().createCommandChain(mRetainedFragment,
                new HandlePopupCommand(config), next);

        waitUntil(() -> mController.get().getSupportFragmentManager().findFragmentByTag("DELETE_ACTION") != null);
        ConfirmMessageDialogFragment dialog = (ConfirmMessageDialogFragment) mController.get().getSupportFragmentManager().findFragmentByTag("DELETE_ACTION");
        assertNotNull(dialog);
        assertEquals("Delete?", dialog.getArguments().getString(ConfirmMessageDialogFragment.MESSAGE));
        // With the dialog open, the chain is suspended and the command after the popup has not
        // run.
        assertTrue(chain.isSuspended());
        assertFalse(next.mRan);

        // What the listener fragments do on a positive answer.
        chain.resume();
        // After resume, the remaining command runs both its background step and its UI step.
        waitUntil(() -> chain.getStartCommand() == null);
        assertTrue(next.mRan);
        assertTrue(next.mShown);
    }

    /** Runs the main looper until the condition holds, while the commands run on their threads. */
    public static void waitUntil(BooleanSupplier condition) {
        // Gives up after 20000 ms, that is 20 seconds, failing the test instead of letting it
        // hang.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Each pass runs the UI work queued on the main looper; the 5 ms sleep gives the
            // command threads time to progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag rather than dropping it; the loop keeps polling
                // until the condition holds or the deadline passes.
                Thread.currentThread().interrupt();
            }
        }
        // One last idle, so UI work queued just as the condition became true has run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
