/*
 * A face-scan screen fragment that inflates one layout, keeps it in rootView and exposes its views
 * to a host through the IZimFragment callbacks. onCreateView inflates and initializes on the first
 * call; later calls detach the kept view from its old parent and return it again. The view lookups
 * all go through findView on rootView, so calling them before onCreateView throws a
 * NullPointerException. The host drives the screen through verify, camera preview, size-change,
 * tip, timer and message-box callbacks, and each one skips a view the layout lacks. Text, icon and
 * color changes come from the shared ToygerGlobals listener and the ToygerText values.
 */
package pelsafen.ui;

import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.face.api.IZimFragment;
import com.alipay.face.api.IZimFragmentCallBack;
import com.alipay.face.api.ZIMUICustomListener;
import com.alipay.face.log.RecordLevel;
import com.alipay.face.log.RecordService;
import com.alipay.face.ui.overlay.CommAlertOverlay;
import com.alipay.face.ui.widget.CircleHoleView;
import com.alipay.face.ui.widget.RoundProgressBar;
import com.alipay.fintech.face.verify.R;

import config.ToygerText;
import core.ToygerGlobals;

public class PelsafenFragment extends Fragment implements IZimFragment {
    /**
     * Stays null until the first onCreateView and is then kept, so the layout is inflated only
     * once for the life of this fragment object.
     */
    public View rootView;
    /**
     * Read only when the close button is clicked, so it can be set before or after
     * setupCloseButton; while it is null, clicks do nothing.
     */
    public ICloseCallBack closeCallBack;

    /**
     * onCreateView inflates this layout, and every id looked up below must be in it, or that
     * lookup returns null.
     */
    public int getLayoutId() {
        return R.layout.activity_pelsafen;
    }

    @Override
    public FrameLayout getCameraContainer() {
        return findView(R.id.pelsafen_camera_container);
    }

    @Override
    public FrameLayout getPhotinusContainer() {
        return findView(R.id.pelsafen_photinus_container);
    }

    /**
     * The view's type is unchecked. A view of the wrong type only fails where the caller stores
     * the result, and a missing id gives null.
     */
    public <T extends View> T findView(int resId) {
        return rootView.findViewById(resId);
    }

    public CommAlertOverlay getMessageBox() {
        return findView(R.id.message_box_overlay);
    }

    public TextView getMessageCode() {
        return findView(R.id.messageCode);
    }

    public RoundProgressBar getScanProgress() {
        return findView(R.id.scan_progress);
    }

    public View getCloseButton() {
        return findView(R.id.close_pelsafen_btn);
    }

    public TextView getFaceTips() {
        return findView(R.id.face_common_tips);
    }

    /**
     * Layout customization is wrapped in a catch that swallows any exception, so a failure there
     * still lets the click listener below be attached.
     */
    public void setupCloseButton() {
        View closeBtn = getCloseButton();
        try {
            ZIMUICustomListener listener = ToygerGlobals.instance.uiCustomListener;
            if (listener != null) {
                // The button keeps its layout gravity unless a listener exists and answers false,
                // which moves it to the right.
                if (closeBtn != null && !listener.onIsPageScanCloseImageLeft()) {
                    // The cast assumes the button's parent is a FrameLayout; if it is not, the
                    // ClassCastException lands in the catch below.
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) closeBtn.getLayoutParams();
                    layoutParams.gravity = Gravity.RIGHT;
                    closeBtn.setLayoutParams(layoutParams);
                }
                View closeIconView = findView(R.id.close_pelsafen_icon);
                int customCloseIcon = listener.onPageScanCloseImage();
                // Only a positive resource id replaces the icon; 0 or a negative value keeps the
                // layout's own icon.
                if (closeIconView != null && customCloseIcon > 0) {
                    if (closeIconView instanceof ImageView) {
                        ((ImageView) closeIconView).setImageResource(customCloseIcon);
                    } else {
                        // A view that is not an ImageView has no image source, so the drawable is
                        // set as its background.
                        closeIconView.setBackgroundResource(customCloseIcon);
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
        if (closeBtn != null) {
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (closeCallBack != null) {
                        closeCallBack.onClose();
                    }
                }
            });
        }
    }

    /**
     * Runs once, right after the first inflation. A non-empty ToygerText.faceTipsText is shown at
     * a fixed pixel size from the dimens, and onFaceTipsUpdateFace then leaves that text alone.
     */
    public void initUi() {
        if (!TextUtils.isEmpty(ToygerText.faceTipsText)) {
            TextView faceTips = getFaceTips();
            if (faceTips != null) {
                faceTips.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.comm_normal_small2_font_size));
                faceTips.setText(ToygerText.faceTipsText);
            }
        }
        resetScanProgress(true);
        setupCloseButton();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            try {
                //取出布局
                rootView = inflater.inflate(getLayoutId(), container, false);
            } catch (Throwable t) {
                // A failed inflate is recorded as an error event and rethrown with its own cause.
                String trace = Log.getStackTraceString(t);
                RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "PelsafenActivityInit", "msg", trace);
                throw t;
            }
            // Runs only after a successful first inflate, never on reuse, so the custom tip and
            // the close button are set up once.
            initUi();
        } else {
            // A kept view may still be attached to an earlier container; removing it lets the
            // framework add it again without the "child already has a parent"
            // IllegalStateException.
            ViewParent parent = rootView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(rootView);
            }
        }
        return rootView;
    }

    /**
     * Sizes the scan frame from the screen height and the preview ratio. For example, with a
     * height of 1080, a margin that resolves to 60 px and a 640 by 480 preview: height = (1080 -
     * 60) * 0.66 = 673.2, giving 673, and width = 673 / 480 * 640 = 897.3, giving 897.
     */
    public void layoutForLandscape(double previewWidth, double previewHeight) {

        View screenMainFrame = findView(R.id.screen_main_frame);
        if (screenMainFrame != null) {
            // getHeight reflects the last layout pass, so this must run after the main frame has
            // been measured.
            int matchParentHeight = screenMainFrame.getHeight();
            FrameLayout scanFrame = findView(R.id.toger_main_scan_frame);
            ViewGroup.LayoutParams scanFrameParams = scanFrame.getLayoutParams();
            final float scanFrameHeightRate = 0.66f;
            double margin = getResources().getDimension(R.dimen.margin_size_60);
            scanFrameParams.height = (int) ((matchParentHeight - margin) * scanFrameHeightRate);
            // 高度改变，保证宽高比与相机一致
            scanFrameParams.width = (int) (scanFrameParams.height / previewHeight * previewWidth);
            scanFrame.setLayoutParams(scanFrameParams);

            // The hole view matches the scan frame, and the text width and the square progress
            // ring below take the frame height; portrait uses the width instead.
            CircleHoleView circleHoleView = findView(R.id.pelsafen_face_circle_hole_view);
            if (circleHoleView != null) {
                ViewGroup.LayoutParams circleHoleViewParams = circleHoleView.getLayoutParams();
                circleHoleViewParams.width = scanFrameParams.width;
                circleHoleViewParams.height = scanFrameParams.height;
                circleHoleView.setLayoutParams(circleHoleViewParams);
                circleHoleView.g = circleHoleView.f = scanFrameParams.height;
                circleHoleView.invalidate();
            }

            TextView messageCode = getMessageCode();
            if (messageCode != null) {
                ViewGroup.LayoutParams messageCodeParams = messageCode.getLayoutParams();
                messageCodeParams.width = scanFrameParams.height;
                messageCode.setLayoutParams(messageCodeParams);
            }

            View scanProgress = getScanProgress();
            if (scanProgress != null) {
                ViewGroup.LayoutParams scanProgressParams = scanProgress.getLayoutParams();
                scanProgressParams.height = scanProgressParams.width = scanFrameParams.height;
                scanProgress.setLayoutParams(scanProgressParams);
            }
        }
    }


    /**
     * Sizes the scan frame from the screen width and the preview ratio. For a 1080 by 1920 frame,
     * 1920 / 1080 = 1.78 is below 1.8, so the width becomes 1920 / 1.8 = 1066; the frame width is
     * 0.66 * 1066 = 703, and with previewWidth 480 and previewHeight 640 its height is 703 / 480 *
     * 640 = 937.
     */
    public void layoutForPortrait(double previewWidth, double previewHeight) {

        View screenMainFrame = findView(R.id.screen_main_frame);
        if (screenMainFrame == null) {
            return;
        }

        int matchParentWidth = screenMainFrame.getWidth();
        int matchParentHeight = screenMainFrame.getHeight();

        final float cameraWidthRate = 0.66f;
        // A frame whose height is at least 1.8 times its width keeps its full width; a shorter one
        // gets a narrower width, which makes the scan frame smaller.
        if ((float) matchParentHeight / matchParentWidth < 1.8f) { // 最大支持18：9宽高比
            matchParentWidth = (int) (matchParentHeight / 1.8f);
        }

        FrameLayout scanFrame = findView(R.id.toger_main_scan_frame);
        ViewGroup.LayoutParams scanFrameParams = scanFrame.getLayoutParams();
        // 宽度为match_parent,所以根据屏幕宽度来做撑起高度，然后按摄像头宽高比，计算预览框展示高度
        scanFrameParams.width = (int) (cameraWidthRate * matchParentWidth);
        scanFrameParams.height = (int) (scanFrameParams.width / previewWidth * previewHeight);
        scanFrame.setLayoutParams(scanFrameParams);

        // The hole view, the square progress ring and the message text all follow the frame width
        // here.
        CircleHoleView circleHoleView = findView(R.id.pelsafen_face_circle_hole_view);
        if (circleHoleView != null) {
            ViewGroup.LayoutParams circleHoleViewParams = circleHoleView.getLayoutParams();
            circleHoleViewParams.width = scanFrameParams.width;
            circleHoleViewParams.height = scanFrameParams.height;
            circleHoleView.setLayoutParams(circleHoleViewParams);
            circleHoleView.g = circleHoleView.f = scanFrameParams.width;
            circleHoleView.invalidate();
        }

        View scanProgress = getScanProgress();
        if (scanProgress != null) {
            ViewGroup.LayoutParams scanProgressParams = scanProgress.getLayoutParams();
            scanProgressParams.width = scanProgressParams.height = scanFrameParams.width;
            scanProgress.setLayoutParams(scanProgressParams);
        }

        TextView messageCode = getMessageCode();
        if (messageCode != null) {
            ViewGroup.LayoutParams messageCodeParams = messageCode.getLayoutParams();
            messageCodeParams.width = scanFrameParams.width;
            messageCode.setLayoutParams(messageCodeParams);
        }

    }

    /**
     * GONE, not INVISIBLE, so a hidden ring takes no space in the layout.
     */
    public void setScanProgressHidden(boolean hidden) {
        View scanProgress = getScanProgress();
        if (scanProgress != null) {
            if (!hidden) {
                scanProgress.setVisibility(View.VISIBLE);
            } else {
                scanProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * When the page is already visible, the early return also skips disabling the close button, so
     * repeated calls change nothing. A missing page still disables the button.
     */
    public void showLoadingPage() {

        LinearLayout loadingPage = findView(R.id.pelsafen_face_eye_loading_page);
        if (loadingPage != null) {
            if (loadingPage.getVisibility() == View.VISIBLE) {
                return;
            }
            loadingPage.setVisibility(View.VISIBLE);
        }

        View closeBtn = getCloseButton();
        if (closeBtn != null) {
            closeBtn.setEnabled(false);
        }
    }

    /**
     * Every caller in this class passes true, so both steps run each time.
     */
    public void resetScanProgress(boolean recover) {
        RoundProgressBar scanProgress = getScanProgress();
        if (scanProgress != null) {
            scanProgress.l();
            if (recover) {
                scanProgress.k(0);
            }
        }
    }

    /**
     * Reverses showLoadingPage. It sets GONE and re-enables the close button unconditionally, so
     * calling it twice does no harm.
     */
    public void hideLoadingPage() {

        LinearLayout loadingPage = findView(R.id.pelsafen_face_eye_loading_page);
        if (loadingPage != null) {
            loadingPage.setVisibility(View.GONE);
        }

        View closeBtn = getCloseButton();
        if (closeBtn != null) {
            closeBtn.setEnabled(true);
        }
    }

    /**
     * Always false; back presses get no handling here.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Shows the ring, then the loading page, which also disables the close button while
     * verification runs.
     */
    @Override
    public void onVerifyBegin() {
        setScanProgressHidden(false);
        showLoadingPage();
    }

    /**
     * Undoes onVerifyBegin: the ring is reset and kept visible, the loading page is hidden and the
     * close button is enabled again.
     */
    @Override
    public void onVerifyEnd() {
        resetScanProgress(true);
        setScanProgressHidden(false);
        hideLoadingPage();
    }

    /**
     * Active exactly while the fragment is added to an activity.
     */
    @Override
    public boolean isActive() {
        return isAdded();
    }

    /**
     * Reveals the main page and the close button; nothing in this class hides them again.
     */
    @Override
    public void onCameraPreviewBegin() {
        LinearLayout mainPage = findView(R.id.pelsafen_main_page);
        if (mainPage != null) {
            mainPage.setVisibility(View.VISIBLE);
        }
        View closeButton = getCloseButton();
        if (closeButton != null) {
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCameraPreviewEnd() {
        resetScanProgress(true);
    }

    /**
     * Any orientation other than landscape, including an undefined one, takes the portrait layout.
     */
    @Override
    public void onCameraSizeChanged(double previewWidth, double previewHeight) {
        if (getResources() != null && getResources().getConfiguration() != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutForLandscape(previewWidth, previewHeight);
        } else {
            layoutForPortrait(previewWidth, previewHeight);
        }
    }

    /**
     * INVISIBLE keeps the text's space so the layout does not shift; nothing in this class makes
     * it visible again.
     */
    @Override
    public void onPhotinusBegin() {
        TextView messageCode = getMessageCode();
        if (messageCode != null) {
            messageCode.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPhotinusEnd() {

    }

    /**
     * Empty or null strings are ignored, so the previous text stays. The tip changes only when no
     * fixed ToygerText tip was set in initUi.
     */
    @Override
    public void onFaceTipsUpdateFace(String faceTips, String messageCode) {
        TextView messageCodeView = getMessageCode();
        if (messageCodeView != null && !TextUtils.isEmpty(messageCode)) {
            messageCodeView.setText(messageCode);
        }
        TextView faceTipsView = getFaceTips();
        if (faceTipsView != null && !TextUtils.isEmpty(faceTips) && TextUtils.isEmpty(ToygerText.faceTipsText)) {
            faceTipsView.setText(faceTips);
        }
    }

    /**
     * Each text may be replaced by the listener. A non-empty replacement is used and flagged true,
     * while an empty or null one keeps the original, flagged false. For example, with the title
     * "Timeout" and a listener that returns "", the box gets "Timeout" and false. Returns false
     * only when the layout has no overlay.
     */
    @Override
    public boolean onMessageBoxShow(String title, String content, String btnOk, String btnCancel, final IZimFragmentCallBack.MessageBoxCallBack callBack) {
        CommAlertOverlay messageBox = getMessageBox();
        if (messageBox != null) {
            ZIMUICustomListener listener = ToygerGlobals.instance.uiCustomListener;
            if (!TextUtils.isEmpty(title)) {
                boolean customTitle = false;
                if (listener != null) {
                    String t = listener.onAlertTitle(title);
                    if (!TextUtils.isEmpty(t)) {
                        title = t;
                        customTitle = true;
                    }
                }
                messageBox.k(title, customTitle);
            }
            if (!TextUtils.isEmpty(content)) {
                boolean customMsg = false;
                if (listener != null) {
                    String t = listener.onAlertMessage(content);
                    if (!TextUtils.isEmpty(t)) {
                        content = t;
                        customMsg = true;
                    }
                }
                messageBox.i(content, customMsg);
            } else {
                // Empty content is still passed on, with false, unlike the title, whose empty
                // value skips the call.
                messageBox.i(content, false);
            }

            if (!TextUtils.isEmpty(btnCancel)) {
                messageBox.b(true);
                boolean customCancel = false;
                if (listener != null) {
                    String t = listener.onAlertCancelButton(btnCancel);
                    if (!TextUtils.isEmpty(t)) {
                        btnCancel = t;
                        customCancel = true;
                    }
                }
                messageBox.d(btnCancel, customCancel);
            } else {
                // Without a cancel label, b gets false and no cancel text is set.
                messageBox.b(false);
            }

            // An empty OK label makes no call, so the overlay keeps whatever OK text it had
            // before.
            if (!TextUtils.isEmpty(btnOk)) {
                boolean customOK = false;
                if (listener != null) {
                    String t = listener.onAlertOKButton(btnOk);
                    if (!TextUtils.isEmpty(t)) {
                        btnOk = t;
                        customOK = true;
                    }
                }
                messageBox.g(btnOk, customOK);
            }

            messageBox.setVisibility(View.VISIBLE);
            // callBack is checked at click time, so a null callback makes both buttons do nothing.
            messageBox.e(new CommAlertOverlay.d_2() {
                @Override
                public void onConfirm() {
                    if (callBack != null) {
                        callBack.onOK();
                    }
                }

                @Override
                public void onCancel() {
                    if (callBack != null) {
                        callBack.onCancel();
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Only a visible box is hidden; an absent or already hidden one is left as it is.
     */
    @Override
    public void hideMessageBox() {
        FrameLayout messageBox = getMessageBox();
        if (messageBox != null && messageBox.getVisibility() == View.VISIBLE) {
            messageBox.setVisibility(View.GONE);
        }
    }

    /**
     * Each color update is passed straight to the hole view through a.
     */
    @Override
    public void onPhotinusColorUpdate(int color) {
        CircleHoleView circleHoleView = findView(R.id.pelsafen_face_circle_hole_view);
        if (circleHoleView != null) {
            circleHoleView.a(color);
        }
    }

    /**
     * Based only on visibility, so it follows onMessageBoxShow and hideMessageBox; an absent
     * overlay gives false.
     */
    @Override
    public boolean hasShowMessageBox() {
        FrameLayout messageBox = getMessageBox();
        if (messageBox != null && messageBox.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The color is parsed again on every call, and a value that Color.parseColor cannot read
     * throws IllegalArgumentException.
     */
    @Override
    public void onRetry(int pageCount) {
        RoundProgressBar scanProgress = getScanProgress();
        if (scanProgress != null) {
            if (ToygerText.progressColor != null)
                scanProgress.i(Color.parseColor(ToygerText.progressColor));
            scanProgress.k(0);
        }
    }

    /**
     * With totalTime 20 and lastTime 15, j gets 20 and k gets 5.
     */
    @Override
    public void onTimeChanged(int lastTime, int totalTime) {
        RoundProgressBar scanProgress = getScanProgress();
        if (scanProgress != null) {
            if (ToygerText.progressColor != null)
                scanProgress.i(Color.parseColor(ToygerText.progressColor));
            scanProgress.j(totalTime);
            scanProgress.k(totalTime - lastTime);
        }
    }

    @Override
    public void setCloseCallBack(ICloseCallBack callBack) {
        closeCallBack = callBack;
    }
}
