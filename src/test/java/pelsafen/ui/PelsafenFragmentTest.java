/*
 * Robolectric tests for PelsafenFragment, the scan page. Each test adds a fresh page to a bare
 * activity, sets the static ToygerText and ToygerGlobals inputs first when it needs them, and
 * checks views, layout sizes and callbacks through the page's accessors. The static inputs are
 * cleared after every test, so no preset carries over into the next one.
 */
package pelsafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alipay.face.api.IZimFragmentCallBack;
import com.alipay.face.api.ZIMUICustomListener;
import com.alipay.face.ui.overlay.CommAlertOverlay;
import com.alipay.face.ui.widget.CircleHoleView;
import com.alipay.face.ui.widget.RoundProgressBar;
import com.alipay.fintech.face.verify.R;

import java.util.ArrayList;
import java.util.List;

import config.ToygerText;
import core.ToygerGlobals;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PelsafenFragmentTest {
    /**
     * Callback names in the order they fired, compared as a whole list so that both the order and
     * the count are checked.
     */
    private final List<String> told = new ArrayList<>();
    private Activity activity;
    private PelsafenFragment page;

    /**
     * commitNow adds the page synchronously, so its views exist as soon as open returns.
     */
    private void open() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new PelsafenFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
    }

    /** Moves nothing unless asked, gives its icon and marks the texts it overrides. */
    private void listener(final boolean left, final int icon) {
        // Texts come back prefixed, empty or null, so each test can see which of the host's
        // overrides the page takes and which it ignores.
        ToygerGlobals.instance.uiCustomListener = new ZIMUICustomListener() {
            public boolean onIsPageScanCloseImageLeft() { return left; }
            public int onPageScanCloseImage() { return icon; }
            public String onAlertTitle(String title) { return "host " + title; }
            public String onAlertMessage(String message) { return ""; }
            public String onAlertOKButton(String ok) { return null; }
            public String onAlertCancelButton(String cancel) { return "host " + cancel; }
        };
    }

    private final IZimFragmentCallBack.MessageBoxCallBack box = new IZimFragmentCallBack.MessageBoxCallBack() {
        public void onOK() { told.add("ok"); }
        public void onCancel() { told.add("cancel"); }
    };

    @After
    public void clear() {
        // These are statics that outlive a test, so a preset left here would leak into the next
        // test.
        ToygerText.faceTipsText = null;
        ToygerText.progressColor = null;
        ToygerGlobals.instance.uiCustomListener = null;
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void openShowsPresetTipCustomCloseAndReusesItsView() {
        ToygerText.faceTipsText = "Look here";
        listener(false, android.R.drawable.ic_delete);
        open();
        assertEquals("Look here", page.getFaceTips().getText().toString());
        // At xhdpi the density is 2, so 28 px is a 14 sp tip.
        assertEquals(28f, page.getFaceTips().getTextSize(), 0.01f);
        assertEquals(Gravity.RIGHT, ((FrameLayout.LayoutParams) page.getCloseButton().getLayoutParams()).gravity);
        ImageView icon = page.findView(R.id.close_pelsafen_icon);
        assertEquals(android.R.drawable.ic_delete, shadowOf(icon.getDrawable()).getCreatedFromResId());
        page.onFaceTipsUpdateFace("Server tip", "Z100");
        // With a preset tip the server's tip is ignored, while its code still shows.
        assertEquals("Look here", page.getFaceTips().getText().toString());
        assertEquals("Z100", page.getMessageCode().getText().toString());

        // Detaching and attaching again has to give back the same root view, now hung under the
        // activity's content frame.
        View root = page.rootView;
        activity.getFragmentManager().beginTransaction().detach(page).commitNow();
        activity.getFragmentManager().beginTransaction().attach(page).commitNow();
        assertSame(root, page.getView());
        assertSame(activity.findViewById(android.R.id.content), root.getParent());
    }

    @Test
    public void listenerOnTheLeftWithoutIconKeepsTheLayoutsAndServerTipShows() {
        listener(true, 0);
        open();
        assertEquals(Gravity.LEFT | Gravity.TOP, ((FrameLayout.LayoutParams) page.getCloseButton().getLayoutParams()).gravity);
        ImageView icon = page.findView(R.id.close_pelsafen_icon);
        assertEquals(R.drawable.close_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Without a preset tip, the server's tip replaces the page's text.
        page.onFaceTipsUpdateFace("Server tip", "");
        assertEquals("Server tip", page.getFaceTips().getText().toString());
    }

    @Test
    public void closeReachesTheCallbackUntilCleared() {
        open();
        page.setCloseCallBack(() -> told.add("close"));
        page.getCloseButton().performClick();
        // After the callback is cleared to null, a second click reaches nothing, so only one
        // "close" is recorded.
        page.setCloseCallBack(null);
        page.getCloseButton().performClick();
        assertEquals(List.of("close"), told);
    }

    @Test
    public void previewVerifyPhotinusAndRing() {
        // parseColor adds full alpha, so "#FF6600" becomes 0xFFFF6600 on the ring's paint.
        ToygerText.progressColor = "#FF6600";
        open();
        assertSame(page.findView(R.id.pelsafen_camera_container), page.getCameraContainer());
        assertSame(page.findView(R.id.pelsafen_photinus_container), page.getPhotinusContainer());
        page.onCameraPreviewBegin();
        assertEquals(View.VISIBLE, page.findView(R.id.pelsafen_main_page).getVisibility());
        assertEquals(View.VISIBLE, page.getCloseButton().getVisibility());

        RoundProgressBar ring = page.getScanProgress();
        // 15 seconds left out of 20 gives max 20 and progress 5, that is 20 minus 15.
        page.onTimeChanged(15, 20);
        assertEquals(20, ring.max);
        assertEquals(5, ring.progress);
        assertEquals(0xFFFF6600, ring.paint.getColor());
        page.onRetry(1);
        assertEquals(0, ring.progress);
        page.onTimeChanged(15, 20);
        // Ending the preview puts the progress back to 0 and the ring back to its default colour.
        page.onCameraPreviewEnd();
        assertEquals(0, ring.progress);
        assertEquals(RoundProgressBar.DEFAULT_COLOR, ring.paint.getColor());

        page.onVerifyBegin();
        assertEquals(View.VISIBLE, ring.getVisibility());
        assertEquals(View.VISIBLE, page.findView(R.id.pelsafen_face_eye_loading_page).getVisibility());
        // The close button is disabled only between onVerifyBegin and onVerifyEnd.
        assertFalse(page.getCloseButton().isEnabled());
        page.onVerifyEnd();
        assertEquals(View.GONE, page.findView(R.id.pelsafen_face_eye_loading_page).getVisibility());
        assertTrue(page.getCloseButton().isEnabled());

        page.onPhotinusBegin();
        assertEquals(View.INVISIBLE, page.getMessageCode().getVisibility());
        page.onPhotinusColorUpdate(Color.RED);
        assertEquals(Color.RED, ((CircleHoleView) page.findView(R.id.pelsafen_face_circle_hole_view)).paint.getColor());
    }

    @Test
    public void portraitCapsAt18To9() {
        open();
        // Frame 1080 by 1920 with a 480 by 640 camera: the scan frame is 703 wide and 703 × 640 /
        // 480 = 937.3, cut to 937 high. The ring, message and hole view all take the frame's
        // width.
        page.findView(R.id.screen_main_frame).layout(0, 0, 1080, 1920);
        page.onCameraSizeChanged(480, 640);
        ViewGroup.LayoutParams frame = page.findView(R.id.toger_main_scan_frame).getLayoutParams();
        assertEquals(703, frame.width);
        assertEquals(937, frame.height);
        assertEquals(703, page.getScanProgress().getLayoutParams().height);
        assertEquals(703, page.getMessageCode().getLayoutParams().width);
        assertEquals(703, ((CircleHoleView) page.findView(R.id.pelsafen_face_circle_hole_view)).f);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeFollowsTheHeight() {
        open();
        page.findView(R.id.screen_main_frame).layout(0, 0, 1920, 1060);
        page.onCameraSizeChanged(640, 480);
        ViewGroup.LayoutParams frame = page.findView(R.id.toger_main_scan_frame).getLayoutParams();
        // Height 660 gives a width of 660 × 640 / 480 = 880, and the ring, message and hole view
        // take the height.
        assertEquals(660, frame.height);
        assertEquals(880, frame.width);
        assertEquals(660, page.getScanProgress().getLayoutParams().width);
        assertEquals(660, page.getMessageCode().getLayoutParams().width);
        assertEquals(660, ((CircleHoleView) page.findView(R.id.pelsafen_face_circle_hole_view)).g);
    }

    @Test
    public void messageBoxTakesListenerTextsAndAnswers() {
        listener(false, 0);
        open();
        CommAlertOverlay overlay = page.getMessageBox();
        assertTrue(page.onMessageBoxShow("Title", "Message", "OK", "Cancel", box));
        assertTrue(page.hasShowMessageBox());
        // The title and cancel texts take the listener's overrides, while its empty message and
        // null OK text leave the page's own.
        assertEquals("host Title", overlay.titleView.getText().toString());
        assertEquals("Message", overlay.messageView.getText().toString());
        assertEquals("OK", overlay.okButton.getText().toString());
        assertEquals("host Cancel", overlay.cancelButton.getText().toString());
        overlay.cancelButton.performClick();
        assertFalse(page.hasShowMessageBox());

        // A null cancel text hides the cancel button, and OK then reports to the callback, so told
        // reads cancel, then ok.
        page.onMessageBoxShow("Title", "Message", "OK", null, box);
        assertEquals(View.GONE, overlay.cancelButton.getVisibility());
        overlay.okButton.performClick();
        assertEquals(List.of("cancel", "ok"), told);
        page.onMessageBoxShow("Title", "Message", "OK", null, null);
        // hideMessageBox closes a box that has no callback without failing.
        page.hideMessageBox();
        assertFalse(page.hasShowMessageBox());

        ((ViewGroup) overlay.getParent()).removeView(overlay);
        // Once the overlay is out of the view tree, the page reports that no box was shown.
        assertFalse(page.onMessageBoxShow("Title", "Message", "OK", null, box));
        assertFalse(page.hasShowMessageBox());
    }

    @Test
    public void backIsLeftToTheCallerAndActiveWhileAdded() {
        open();
        // false leaves the back press to the caller. isActive is true only while the page is
        // added.
        assertFalse(page.onBackPressed());
        assertTrue(page.isActive());
        activity.getFragmentManager().beginTransaction().remove(page).commitNow();
        assertFalse(page.isActive());
    }
}
