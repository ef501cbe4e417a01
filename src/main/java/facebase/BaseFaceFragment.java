package facebase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alipay.face.api.IZimFragment;
import com.alipay.face.api.IZimFragmentCallBack;
import com.alipay.face.config.OSSConfig;
import com.alipay.face.log.RecordLevel;
import com.alipay.face.log.RecordService;
import com.alipay.face.network.model.ValidateParams;

import codes.ZimCodes;

import core.ToygerGlobals;

import oss.OssUploader;

import pelsafen.ui.PelsafenResultListener;

import result.ToygerResult;

/**
 * Controller of a verification step. The host activity creates it, forwards its lifecycle to it
 * and feeds it frames; it drives the page it is given and ends the verification with a code.
 */
public class BaseFaceFragment {
    public static final int STATE_RUNNING = 1;
    public static final int STATE_PAUSED = 2;

    public Handler handler = new Handler(Looper.getMainLooper());
    public int state = 0;
    public IZimFragment zimFragment;
    public Activity hostActivity;
    public boolean finished = false;

    public void onFragmentCreate(IZimFragment page, Activity activity) {
        zimFragment = page;
        hostActivity = activity;
        page.setCloseCallBack(getCloseCallBack());
    }

    public void onViewAttach(IZimFragment page, Activity activity) {
        zimFragment = page;
        hostActivity = activity;
    }

    public void onResume() {
        state = STATE_RUNNING;
    }

    public void onPause() {
        state = STATE_PAUSED;
    }

    public void onStateChanged(int toState, int fromState) {
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "stateChanged", "state", String.valueOf(toState));
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }

    /** A controller that asks the host activity for no result ignores it. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void recordFinished(boolean result) {
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "recordFinished", "result", String.valueOf(result));
    }

    public void onFaceFrame(int detectRst, int alert, Bundle eventInfo) {
        String label = getTimeLabel(detectRst);
        if (label != null) {
            zimFragment.onFaceTipsUpdateFace(label, null);
        }
    }

    /** The tip for a frame's detect state; null leaves the tip alone. */
    public String getTimeLabel(int state) {
        return null;
    }

    public boolean showMessageBox(String title, String message, String btnOk, String btnCancel, IZimFragmentCallBack.MessageBoxCallBack callBack) {
        return zimFragment.onMessageBoxShow(title, message, btnOk, btnCancel, callBack);
    }

    public String getString(int resId) {
        return hostActivity.getString(resId);
    }

    public IZimFragment.ICloseCallBack getCloseCallBack() {
        return new IZimFragment.ICloseCallBack() {
            @Override
            public void onClose() {
                finishWithCode(ZimCodes.EXIT);
            }
        };
    }

    /** Hands the result to the host's listener and finishes the host activity, once. */
    public void finishWithCode(String code) {
        if (finished) {
            return;
        }
        finished = true;
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "finish", "code", code);
        PelsafenResultListener listener = ToygerGlobals.instance.resultListener;
        if (listener != null) {
            listener.onResult(new ToygerResult(code));
        }
        if (hostActivity != null) {
            hostActivity.finish();
        }
    }

    public void onWishStatus(String status, String message) {
        finishWithCode(status);
    }

    /** Queues the face picture for the upload. */
    public void generateOssContent(byte[] pictureData, OSSConfig ossConfig) {
        if (ossConfig != null && pictureData != null) {
            OssUploader.getInstance().addFile(1, ossConfig.BucketName, ossConfig.FileNamePrefix + "_face.jpg", pictureData);
        }
    }

    public ValidateParams getValidateParams() {
        return new ValidateParams();
    }
}
