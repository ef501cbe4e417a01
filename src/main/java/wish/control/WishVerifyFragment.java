/*
 * Runs a face-watched recording flow in which the user records a spoken answer for each item of
 * one or more configured wishes. onViewAttach turns the wish config into view models, and the view
 * then calls startRecordWish and endRecordWish. Voice responses arrive through onVoiceResponse,
 * and advanceItem walks through the items and wishes until finishWish hands off to wishControl.
 * Face frames gate everything: losing the face or a change of face ID posts disableRunnable, which
 * stops the recorder and resets all progress. verifyState and responseState hold the shared
 * progress, and waitLock lets generateOssContent wait until onVoiceResponse reports that the
 * recordings are ready to upload.
 */
package wish.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alipay.face.api.IZimFragment;
import com.alipay.face.api.IZimFragmentCallBack;
import com.alipay.face.config.OSSConfig;
import com.alipay.face.config.VoiceConfig;
import com.alipay.face.config.WishConfig;
import com.alipay.face.log.RecordLevel;
import com.alipay.face.log.RecordService;
import com.alipay.face.network.model.ValidateParams;
import com.alipay.voice.api.IVoiceCallBack;
import com.alipay.voice.api.VoiceFacade;
import com.alipay.voice.api.VoiceResponse;
import com.alipay.wish.R;
import com.alipay.wish.api.IZimWishFragment;
import com.alipay.wish.api.WishResponse;
import com.alipay.wish.evidence.EvidenceService;

import codes.ZimCodes;

import facebase.BaseFaceFragment;
import facebase.WishControlHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oss.OssUploader;

import wishapi.WishControl;

import wishutil.CountdownTimer;
import wishutil.DirUtil;
import wishutil.FileUtil;

import wishverify.IEvidenceBinder;
import wishverify.ResponseState;
import wishverify.StartEvidenceTask;
import wishverify.VerifyState;
import wishverify.WishPaths;
import wishverify.WishRecorder;

/**
 * Acts as the voice callback, the wish view's trigger callback and the holder that receives the
 * WishControl, so setWishControl may run before or after onFragmentCreate.
 */
public class WishVerifyFragment extends BaseFaceFragment implements IVoiceCallBack, IZimWishFragment.IWishCallBack, WishControlHolder {
    public boolean awaitingCapture = false;// 是否等待录屏确认
    /**
     * Per-item recording flags and timing: ready, recording, recordEnded, itemPassed, lip movement
     * time, face ID and faceLost.
     */
    public VerifyState verifyState = new VerifyState();
    /**
     * Accepted voice responses with their total duration, plus the finish, verify and evidence
     * flags that decide when to submit and what onDestroy logs.
     */
    public ResponseState responseState = new ResponseState();
    /**
     * Per-session cache folder for recorded files; it stays null when it cannot be created, and
     * onFragmentCreate then finishes with Z7001.
     */
    public String wishCacheDir = null;
    public WishControl wishControl;
    public CountdownTimer itemTimer;
    public IZimWishFragment wishView;
    public WishRecorder verifyHelper;
    public boolean faceDetected = false;
    /**
     * Monitor shared by generateOssContent, which waits on it, and onVoiceResponse, which calls
     * notifyAll once the upload is ready.
     */
    public Object waitLock = new Object();
    /**
     * Index into wishContent's wishes; advanceItem may push it one past the last wish, and
     * rollbackItem undoes that.
     */
    public int currentWishIndex = 0;
    /**
     * Index into currentItems; it can equal currentItems.size() for a moment after the last item
     * passes, so readers clamp it or check it.
     */
    public int currentItemIndex = 0;
    public IZimWishFragment.WishContent wishContent;
    public IZimWishFragment.Wish currentWish;
    public List<IZimWishFragment.Item> currentItems;
    public MediaProjectionManager projectionManager;
    /**
     * OSS object paths of the uploaded voice files, filled by generateOssContent and sent on by
     * getValidateParams.
     */
    public final List<String> voiceFileIds = new ArrayList<>();
    /**
     * OSS object paths of the screen videos, one per WishResponse; a non-empty list makes
     * onWishStatus hold back submission and makes uploadFiles upload videos.
     */
    public final List<String> screenFileIds = new ArrayList<>();


    /**
     * Logs the start of the session as soon as the fragment is built, before any lifecycle
     * callback.
     */
    public WishVerifyFragment() {
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "wishBegin");
    }

    /**
     * Tracks lip movement and the identity of the face, then turns face status changes into
     * delayed enable or disable posts so the view is not toggled on every frame.
     */
    @Override
    public void onFaceFrame(int detectRst, int alert, Bundle eventInfo) {
        super.onFaceFrame(detectRst, alert, eventInfo);
        if (eventInfo != null) {
            // 尚未记录唇动时间时，开始做lipMovement判断
            if (verifyState.lipMovementTime <= 0 && eventInfo.getBoolean("lipMovement")) {
                verifyState.startLipMovement();
            }
            // -1 is the default when the frame carries no faceID; a stored faceId of -1 means no
            // face has been recorded yet.
            int faceIdFromNative = eventInfo.getInt("faceID", -1);
            if (verifyState.faceId != -1) {
                // 该次活体检测本来就是检测同一个人
                if (verifyState.faceId != faceIdFromNative) { // 只有检测的不是同一个用户，才检查该逻辑
                    // 不允许换人
                    wishControl.setRecording(false);
                    faceDetected = false;
                    // A face lost on item 0 before recording starts is not shown as an error; only
                    // progress or an active recording makes disableRunnable show Z7012.
                    verifyState.faceLost = currentItemIndex > 0 || verifyState.recording;
                    handler.removeCallbacks(disableRunnable);
                    handler.removeCallbacks(enableRunnable);
                    // A different person disables at once, without the 200 ms grace given to a
                    // plain face loss.
                    handler.post(disableRunnable);

                    // 后续再获取到的人脸faceID 统一为目标faceID
                    verifyState.faceId = faceIdFromNative;
                    // Returning skips the status check below, so faceDetected stays false until a
                    // later matching frame brings it back.
                    return;
                }
            } else {
                // 第一次获取人脸faceID，记录该faceID
                verifyState.faceId = faceIdFromNative;
            }
        }

        // A face that reappears enables the view after 500 ms and a lost face disables it after
        // 200 ms. Both first remove any pending post, so a quick flicker cancels the earlier
        // change.
        if (isFaceStatusOk(detectRst)) {
            if (!faceDetected) {
                faceDetected = true;
                handler.removeCallbacks(disableRunnable);
                handler.removeCallbacks(enableRunnable);
                handler.postDelayed(enableRunnable, 500);
            }
        } else {
            if (faceDetected) {
                wishControl.setRecording(false);
                verifyState.faceLost = currentItemIndex > 0 || verifyState.recording;
                faceDetected = false;
                handler.removeCallbacks(disableRunnable);
                handler.removeCallbacks(enableRunnable);
                handler.postDelayed(disableRunnable, 200);
            }
        }
    }

    /**
     * Builds the view's wish model from the config and then resets progress; it needs wishControl
     * to be set already, and finishes with Z7001 when it is not.
     */
    @Override
    public void onViewAttach(IZimFragment page, Activity activity) {
        super.onViewAttach(page, activity);
        if (wishControl == null) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "wishLifeCycle", "type", "wishControlCallback null");
            finishWithCode("Z7001");
            return;
        }
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "wishLifeCycle", "type", "onViewAttach");
        if (wishControl.getWishConfig() != null) {
            List<WishConfig.WishContent> configContents = wishControl.getWishConfig().wishContent;
            IZimWishFragment.WishContent wishContentModel = null;
            if (configContents != null) {
                wishContentModel = new IZimWishFragment.WishContent();
                List<IZimWishFragment.Wish> wishes = new ArrayList<>();
                wishContentModel.setWishes(wishes);
                for (WishConfig.WishContent wish : configContents) {
                    IZimWishFragment.Wish wishModel = new IZimWishFragment.Wish();
                    wishModel.setWishTitle(wish.recognizeTypeName);
                    // A recognizeType that matches none of the four cases leaves the wish mode
                    // unset. Later log calls read getWishMode().getType() for the current wish.
                    if (!TextUtils.isEmpty(wish.recognizeType)) {
                        switch (wish.recognizeType) {
                            case "readMode":
                                wishModel.setWishMode(IZimWishFragment.WishMode.FOLLOW_READ_MODE);
                                break;
                            case "codeMode":
                                wishModel.setWishMode(IZimWishFragment.WishMode.CODE_MODE);
                                break;
                            case "qaMode":
                                wishModel.setWishMode(IZimWishFragment.WishMode.QA_MODE);
                                break;
                            case "registerMode":
                                wishModel.setWishMode(IZimWishFragment.WishMode.REGISTER_MODE);
                                break;
                        }
                    }
                    List<IZimWishFragment.Item> contents = new ArrayList<>();
                    for (WishConfig.WishItem item : wish.content) {
                        IZimWishFragment.Item itemModel = new IZimWishFragment.Item();
                        itemModel.setAnswerType(item.answerType).setQuestion(item.question).setAnswerTitle(item.answerTitle).setTime(item.time);
                        contents.add(itemModel);
                    }
                    wishModel.setContent(contents);
                    wishes.add(wishModel);
                }
            }
            // With no wishContent in the config, a null model is passed to the view, and resetWish
            // then leaves currentWish and currentItems untouched.
            this.wishContent = wishContentModel;
            wishView.onWishContentUpdate(wishContentModel);
            // Sets both indices to 0 and picks the first wish and its items, which startRecordWish
            // needs.
            resetWish();
        }
    }

    /**
     * Keeps the recorder's copy in step, because the recorder may already exist when this is
     * called.
     */
    @Override
    public void setWishControl(WishControl wishControl) {
        this.wishControl = wishControl;
        if (this.verifyHelper != null) {
            verifyHelper.wishControl = wishControl;
        }
    }

    /**
     * Binds to the wish view, prepares an empty cache folder and creates the recorder. This must
     * run before resetWish, which uses verifyHelper and wishView.
     */
    @Override
    public void onFragmentCreate(IZimFragment page, Activity activity) {
        super.onFragmentCreate(page, activity);
        wishView = (IZimWishFragment) zimFragment;
        wishView.setWishTriggerCallBack(this);

        if (activity != null) {
            // The path is the activity cache folder plus ZLZWish; mkdir creates only the last
            // level, and a failure sets the folder to null.
            wishCacheDir = activity.getCacheDir().getAbsolutePath() + File.separator + "ZLZWish";
            File dir = new File(wishCacheDir);
            if (!dir.exists() && !dir.mkdir()) {
                wishCacheDir = null;
            }
        } else {
            wishCacheDir = null;
        }

        if (TextUtils.isEmpty(wishCacheDir)) {
            // 缓存目录不可用，抛给页面层
            finishWithCode("Z7001");
        } else {
            // Clears files left from an earlier session so that index-based file names start
            // fresh.
            DirUtil.clean(wishCacheDir);
        }
        // Screen evidence mode is fixed here; if wishControl is not yet set,
        // isScreenEvidenceEnabled returns false and the recorder uses voice-only mode.
        verifyHelper = new WishRecorder(activity, verifyState, this, isScreenEvidenceEnabled());
        if (wishControl != null) {
            verifyHelper.wishControl = wishControl;
        }
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "wishLifeCycle", "type", "onCreate");
    }

    /**
     * Left empty: a reset of the view needs no work here, since resetWish and disableRunnable
     * reset the state themselves.
     */
    @Override
    public void onWishReset() {

    }

    /**
     * Starts recording the current item and its countdown. It returns false when no face is
     * present, when the items are used up, or when the recorder is busy or not ready.
     */
    @Override
    public boolean startRecordWish() {
        if (!faceDetected) {
            return false;
        }
        // && binds tighter than ||, so a start that is not ready or is already recording is
        // refused unless evidenceStopped is set. For example, ready=false, recording=false and
        // evidenceStopped=true is allowed.
        if (currentItems == null || currentItemIndex == currentItems.size() || (!verifyState.ready || verifyState.recording) && !verifyState.evidenceStopped) {
            return false;
        }
        // File names come from the wish and item indices, so a retried item writes over its
        // earlier files.
        String voicePath = WishPaths.build(wishCacheDir, currentWishIndex, currentItemIndex, "wav");
        String videoPath = WishPaths.build(wishCacheDir, currentWishIndex, currentItemIndex, "mp4");
        VerifyState recordState = verifyHelper.state;
        recordState.recording = true;
        recordState.recordEnded = false;
        recordState.itemPassed = false;
        // Clearing the lip time to -1 makes each attempt show lip movement again before its
        // response can pass.
        recordState.lipMovementTime = -1L;
        recordState.onRecordStart();
        boolean startVerify;
        // In screen mode the evidence service records both video and audio. Below Lollipop nothing
        // starts and no timer runs, but true is still returned.
        if (verifyHelper.screenEvidence) {
            // 录屏取证模式
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                startVerify = false;
            } else {
                // Recording is only posted when the recorder state allows it and the service
                // handler exists; startVerify is true either way, so the timer still runs.
                if (verifyHelper.state.canRecordEvidence()) {
                    IEvidenceBinder binder = verifyHelper.evidenceBinder;
                    if (binder != null) {
                        EvidenceService service = ((EvidenceService.d_2) binder).this$0;
                        Handler serviceHandler = service.a;
                        if (serviceHandler != null) {
                            serviceHandler.post(new StartEvidenceTask(service, videoPath, voicePath));
                        }
                    }
                }
                startVerify = true;
            }
        } else {
            // 仅录音模式
            VoiceFacade.install(verifyHelper.context);
            verifyHelper.voiceFacade = new VoiceFacade(verifyHelper.context);
            VoiceConfig voiceConfig = verifyHelper.wishControl.getVoiceConfig();
            Map<String, String> params = new HashMap<>();
            if (voiceConfig != null && voiceConfig.getColl() != null) {
                params.put("ext_params_channel_count", String.valueOf(voiceConfig.getColl().channelNum));
                params.put("ext_params_sample_rate", String.valueOf(voiceConfig.getColl().sampleFreq));
                params.put("ext_params_bit_rate", String.valueOf(voiceConfig.getColl().sampleBit));
                params.put("ext_params_mini_db", String.valueOf(voiceConfig.getColl().minDb));
                params.put("ext_params_file_path", voicePath);
            }
            verifyHelper.voiceFacade.startRecord(verifyHelper.wishControl.getVoiceParam(), params, verifyHelper.voiceCallback);
            startVerify = true;
        }
        // The countdown starts only after recording has begun; when it times out it resets and
        // shows Z7013.
        if (startVerify) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "recordBegin", "type", currentWish.getWishMode().getType(), "taskName", currentItems.get(currentItemIndex).getQuestion(), "taskIndex", currentWishIndex + "|" + currentItemIndex);
            startItemTimer();
        }
        return true;
    }

    /**
     * Ends the current recording and tries to advance. A null itemTimer means nothing is
     * recording, so only the flags change.
     */
    @Override
    public boolean endRecordWish() {
        verifyState.recording = false;
        verifyState.recordEnded = true;
        if (itemTimer == null) {
            return true;
        }
        itemTimer.cancel();
        itemTimer = null;
        // The timer is cleared before the recorder stops, so a late onTimeout cannot fire during
        // the stop.
        verifyHelper.state.onRecordStop();
        if (verifyHelper.screenEvidence) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                IEvidenceBinder binder = verifyHelper.evidenceBinder;
                if (binder != null) {
                    // Setting evidenceStopped lets startRecordWish accept the next start while the
                    // service is still finishing the previous file.
                    verifyHelper.state.evidenceStopped = true;
                    ((EvidenceService.d_2) binder).a();
                }
            }
        } else {
            VoiceFacade voiceFacade = verifyHelper.voiceFacade;
            if (voiceFacade != null) {
                voiceFacade.stopRecord();
            }
        }
        // The item advances only if its response has already passed; otherwise onVoiceResponse
        // advances it when the response arrives.
        advanceItem();
        return true;
    }

    /**
     * Waits up to 20 s for the last voice response, then queues every recorded voice file for
     * upload and records the OSS paths for validation.
     */
    @Override
    public void generateOssContent(byte[] pictureData, OSSConfig ossConfig) {
        if (ossConfig == null) {
            return;
        }
        // One counter numbers both the video and voice names, so _wish_video_N and _wish_voice_N
        // belong to the same response N.
        int recordIndex = 0;
        List<VoiceResponse> voiceResponses = responseState.responses;
        if (voiceResponses != null) {
            synchronized (waitLock) {
                if (!responseState.isUploadReady()) {
                    RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "wishLifeCycle", "type", "generateOSSContent wait");
                    try {
                        // When the wait times out or is interrupted, the upload goes ahead with
                        // whatever responses are stored.
                        waitLock.wait(20000); // 最多等待20秒
                    } catch (InterruptedException e) {
                    }
                    RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "wishLifeCycle", "type", "generateOSSContent wait end");
                }
            }
            for (int i = 0; i < voiceResponses.size(); i++) {
                // Only screen-evidence responses get a video path here; the videos themselves are
                // uploaded later in uploadFiles under the same name.
                if (voiceResponses.get(i) instanceof WishResponse) {
                    String videoFileName = ossConfig.FileNamePrefix + "_wish_video_" + recordIndex + ".mp4";
                    screenFileIds.add("/" + ossConfig.BucketName + "/" + videoFileName);
                }
                String voiceFileName = ossConfig.FileNamePrefix + "_wish_voice_" + recordIndex + ".wav";
                byte[] voiceData = FileUtil.readBytes(voiceResponses.get(i).voiceContent);
                OssUploader.getInstance().addFile(6, ossConfig.BucketName, voiceFileName, voiceData);
                voiceFileIds.add("/" + ossConfig.BucketName + "/" + voiceFileName);
                recordIndex++;
            }
        }
        super.generateOssContent(pictureData, ossConfig);
    }

    /**
     * Logs the outcome, then stops the evidence service, cancels any voice recording and unbinds
     * the service connection before the base teardown.
     */
    @Override
    public void onDestroy() {
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "wishLifeCycle", "type", "onDestroy");
        if (responseState.isVerifySuccess() && responseState.isEvidenceSuccess()) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "wishFinish", "verifySuccess", String.valueOf(true), "evidenceSuccess", String.valueOf(true));
        } else {
            // Math.min clamps the index, which may equal the item count after the last item
            // passes. For example, with 3 items and currentItemIndex 3, item 2 is logged.
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "wishFinish", "verifySuccess", String.valueOf(responseState.isVerifySuccess()), "evidenceSuccess", String.valueOf(responseState.isEvidenceSuccess()), "taskName", currentItems == null ? null : currentItems.get(Math.min(currentItemIndex, currentItems.size() - 1)).getQuestion(), "taskIndex", currentWishIndex + "|" + currentItemIndex);
        }
        IEvidenceBinder binder = verifyHelper.evidenceBinder;
        if (binder != null) {
            EvidenceService.c(((EvidenceService.d_2) binder).this$0);
        }
        VoiceFacade voiceFacade = verifyHelper.voiceFacade;
        if (voiceFacade != null) {
            voiceFacade.cancelRecord();
        }
        // Unbinding can throw if the connection is not bound. The error is caught and the binder
        // is cleared so it is not used again.
        if (verifyHelper.evidenceBinder != null) {
            try {
                verifyHelper.context.unbindService(verifyHelper.connection);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            verifyHelper.evidenceBinder = null;
        }
        super.onDestroy();
    }

    /**
     * Any mismatch between the two states ends the flow with STATE_ERROR instead of passing the
     * change to the base class.
     */
    @Override
    public void onStateChanged(int toState, int fromState) {
        if (toState != fromState) {
            // 状态不匹配
            finishWithCode(ZimCodes.STATE_ERROR);
        } else {
            super.onStateChanged(toState, fromState);
        }
    }

    /**
     * A return from the capture-permission screen or from a pause only resumes the running state.
     * Without this check, each resume would ask for screen capture again.
     */
    @Override
    public void onResume() {
        if (awaitingCapture || state == BaseFaceFragment.STATE_PAUSED) {
            awaitingCapture = false;
            state = BaseFaceFragment.STATE_RUNNING;
            return;
        }
        super.onResume();
        if (isScreenEvidenceEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!verifyState.projectionStarted) {
                    if (null == projectionManager) {
                        projectionManager = (MediaProjectionManager) hostActivity.getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    }
                    Intent intent = projectionManager.createScreenCaptureIntent();
                    // Request code 1001 is the one onActivityResult checks for to start
                    // projection.
                    hostActivity.startActivityForResult(intent, 1001);
                }
            } else {
                // 版本过低
                showErrorDialog("Z1029");
            }
        }
        awaitingCapture = false;
    }

    /**
     * The positive button uses the cancel label and only logs a retry; the negative button logs
     * and finishes with EXIT.
     */
    private boolean showExitDialog() {
        return showMessageBox(getString(
                R.string.wish_dlg_exit_title),
                getString(R.string.wish_dlg_exit_msg),
                getString(R.string.wish_dlg_exit_cancel),
                getString(R.string.wish_dlg_exit), new IZimFragmentCallBack.MessageBoxCallBack() {
                    @Override
                    public void onOK() {
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "recordRetry", "taskName", currentItems == null ? null : currentItems.get(currentItemIndex).getQuestion(), "taskIndex", currentWishIndex + "|" + currentItemIndex);
                    }

                    @Override
                    public void onCancel() {
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "userBack", "type", "pressCloseButton");
                        finishWithCode(ZimCodes.EXIT);
                    }
                });
    }

    /**
     * Any face status counts as bad while the fragment is not running, so a paused screen is
     * treated like a lost face.
     */
    private boolean isFaceStatusOk(int detectRst) {
        if (state != BaseFaceFragment.STATE_RUNNING) {
            return false;
        }

        return detectRst == 12 || detectRst == 17
                || detectRst == 0 || detectRst == 10;
    }

    /**
     * On permission the recorder starts projection with the current item's file paths; a refusal
     * shows Z1031, which exits.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            // Makes the onResume that follows this result skip its capture prompt.
            awaitingCapture = true;
            if (resultCode == Activity.RESULT_OK) {
                verifyHelper.startProjection(resultCode, data, WishPaths.build(wishCacheDir, currentWishIndex, currentItemIndex, "mp4"), WishPaths.build(wishCacheDir, currentWishIndex, currentItemIndex, "wav"));
            } else {
                showErrorDialog("Z1031");
            }
        }
    }

    /**
     * Sets only the paused state, and onResume checks for it, so the base pause logic does not
     * run.
     */
    @Override
    public void onPause() {
        state = BaseFaceFragment.STATE_PAUSED;
    }

    /**
     * True only when the config and its controlConfig are present and screenEvidence is set.
     */
    private boolean isScreenEvidenceEnabled() {
        return wishControl != null && wishControl.getWishConfig() != null && wishControl.getWishConfig().controlConfig != null && wishControl.getWishConfig().controlConfig.screenEvidence;
    }

    /**
     * Judges a voice result. Failures show an error and reset the item, a pass stores the response
     * and advances, and once submitting has begun it wakes the upload wait.
     */
    @Override
    public void onVoiceResponse(final VoiceResponse response) {
        // Reposts to the front of the main queue so that all state changes and view calls happen
        // on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    onVoiceResponse(response);
                }
            });
            return;
        }


        if (response == null) {
            return;
        }
        // Z7001 responses are dropped.
        if ("Z7001".equals(response.reason)) {
            return;
        }
        // A response with no lip movement is relabelled Z7009, unless it already carries Z7015,
        // which shows its own exit dialog.
        if (!"Z7015".equals(response.reason) && verifyState.lipMovementTime <= 0) {
            // 未检测到唇动
            response.reason = "Z7009";
        }
        // A null reason or Z7014 finishes the whole flow with Z7001 instead of offering a retry.
        if (response.reason == null || "Z7014".equals(response.reason)) {
            // 本地告警，禁止重试
            finishWithCode("Z7001");
            return;
        }
        // After finishWish, responses only update the voice-finished flag; Z7010 in msg marks it
        // not finished, and anything else wakes the waiting uploader when ready.
        if (verifyHelper.submitting) {
            if ("Z7010".equals(response.msg)) {
                responseState.setVoiceFinished(false);
            } else {
                responseState.setVoiceFinished(true);
                synchronized (waitLock) {
                    if (responseState.isUploadReady()) {
                        // 唤醒上传线程
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "wishLifeCycle", "type", "CanGotoVerify");
                        waitLock.notifyAll();
                    }
                }
                return;
            }
        }

        // Z7000 is the only reason that passes an item; a pass already set by an earlier response
        // also counts.
        if ("Z7000".equals(response.reason)) {
            verifyState.itemPassed = true;
        }
        if (verifyState.itemPassed) {
            responseState.addResponse(response);
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "recordFinish", "type", currentWish.getWishMode().getType(), "taskName", currentItems.get(currentItemIndex).getQuestion(), "taskIndex", currentWishIndex + "|" + currentItemIndex, "recordSize", String.valueOf(responseState.responses.size()), "isSuccess", "true");
            // Advances only if endRecordWish has also run; whichever of the two runs second moves
            // to the next item.
            advanceItem();
        } else {
            // 展示错误
            showErrorDialog(response.reason);
            // 重置数据状态
            wishView.onWishItemReset();
        }
    }

    /**
     * synchronized, with the two flags cleared before moving, so two callers advance an item at
     * most once.
     */
    private synchronized void advanceItem() {
        if (verifyState.recordEnded && verifyState.itemPassed) {
            // onVoiceResponse与endRecordWish可能同时调到
            verifyState.itemPassed = false;
            currentItemIndex++;
            if (currentItemIndex >= currentItems.size()) {
                // With several wishes, passing past the last item moves to item 0 of the next
                // wish. With a single wish, the index stays at size, and rollbackItem relies on
                // that.
                if (wishContent.getWishes().size() > 1) {
                    currentItemIndex = 0;
                    currentWishIndex++;
                    if (currentWishIndex >= wishContent.getWishes().size()) {
                        finishWish();
                    } else {
                        // Marks the last item of the finished wish as complete before the view
                        // switches to the next wish.
                        wishView.onWishItemCompleted(currentItems.size() - 1);
                        currentWish = wishContent.getWishes().get(currentWishIndex);
                        currentItems = currentWish.getContent();
                        wishView.onWishVerify(currentWishIndex);
                    }
                } else {
                    finishWish();
                }
            } else {
                wishView.onWishItemCompleted(currentItemIndex - 1);
                wishView.onWishItemVerify(currentItemIndex);
            }
        }
    }

    /**
     * Checks the total recorded duration against the config limits before handing off. Outside the
     * limits it steps back one item so the user re-records only the last item.
     */
    private void finishWish() {
        VoiceConfig voiceConfig = wishControl.getVoiceConfig();
        if (voiceConfig != null && voiceConfig.getColl() != null) {
            // Limits are in seconds and scaled by 1000 for the comparison. For example, minTime 5
            // against a duration of 4200 gives 5000 > 4200, so Z7006 (too short) is shown.
            if (voiceConfig.getColl().minTime * 1000 > responseState.duration) {
                rollbackItem();
                showErrorDialog("Z7006");
                return;
            } else if (voiceConfig.getColl().maxTime * 1000 < responseState.duration) {
                rollbackItem();
                showErrorDialog("Z7007");
                return;
            }
        }
        wishView.onWishItemCompleted(currentItems.size() - 1);
        responseState.setWishFinished(true);
        // From here on onVoiceResponse only updates upload readiness instead of judging items.
        verifyHelper.submitting = true;
        wishControl.onWishFinished();
    }

    /**
     * Uploads the screen videos. Voice-only sessions just clear the cache, and a missing OSS
     * config counts the evidence as successful without uploading.
     */
    private void uploadFiles() {
        if (screenFileIds.size() <= 0) {
            DirUtil.clean(wishCacheDir);
            return;
        }
        // Clears the uploader's queue, including the voice files queued by generateOssContent, so
        // only the videos are in this batch.
        OssUploader.getInstance().reset();
        OSSConfig ossConfig = wishControl.getOssConfig();
        if (ossConfig == null) {
            responseState.setEvidenceSuccess(true);
            return;
        }
        // Response i supplies video _wish_video_i, matching the names generateOssContent recorded
        // when every stored response is a WishResponse.
        for (int i = 0; i < screenFileIds.size(); i++) {
            byte[] videoData = FileUtil.readBytes(((WishResponse) responseState.responses.get(i)).evidenceContent);
            String videoFileName = ossConfig.FileNamePrefix + "_wish_video_" + i + ".mp4";
            OssUploader.getInstance().addFile(7, ossConfig.BucketName, videoFileName, videoData);
        }

        OssUploader.getInstance().upload(hostActivity.getApplicationContext(), ossConfig.OssEndPoint,
                ossConfig.AccessKeyId, ossConfig.AccessKeySecret, ossConfig.SecurityToken, new OssUploader.UploadCallback() {
                    @Override
                    public boolean onUploadError(int index, String bucketName, String fileName, String errorMsg) {
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "ossUploadFileError", "idx", String.valueOf(index), "fileName", fileName, "errMsg", errorMsg);
                        return false;
                    }

                    @Override
                    public boolean onUploadSuccess(int index, String bucketName, String fileName) {
                        return true;
                    }

                    @Override
                    public void onFinish(int errorCode, int retryTime) {
                        // Evidence succeeds only with error code 0; the cache is cleared after the
                        // result whether the upload worked or not.
                        responseState.setEvidenceSuccess(errorCode == 0);
                        // Removing before posting keeps only one submit pending, since
                        // onWishStatus may post the same runnable.
                        handler.removeCallbacks(submitRunnable);
                        handler.post(submitRunnable);
                        DirUtil.clean(wishCacheDir);
                    }
                });
    }


    /**
     * Video upload starts only after the base class has handled the finished record.
     */
    @Override
    public void recordFinished(boolean result) {
        super.recordFinished(result);
        uploadFiles();
    }

    /**
     * Runs on the main handler after a face loss or a change of person. It stops the timer and
     * recorder, disables the view and restarts from the first item.
     */
    public Runnable disableRunnable = new Runnable() {
        @Override
        public void run() {
            if (itemTimer != null) {
                itemTimer.cancel();
                itemTimer = null;
            }
            verifyHelper.stop();
            wishView.onWishStatusDisable();
            resetWish();
            // Only a loss during recording or after the first item shows Z7012; an earlier loss
            // just disables the view.
            if (verifyState.faceLost) {
                // 录制过程中人脸丢失
                showErrorDialog("Z7012");
            }
        }
    };
    public Runnable enableRunnable = new Runnable() {
        @Override
        public void run() {
            wishView.onWishStatusEnable();
        }
    };

    /**
     * Puts progress back to the first item of the first wish and clears stored responses and
     * cached files. It needs verifyHelper and wishView from onFragmentCreate.
     */
    public void resetWish() {
        verifyState.reset();
        responseState.responses.clear();
        responseState.duration = 0L;
        responseState.wishFinished = false;
        responseState.verifySuccess = false;
        responseState.evidenceSuccess = false;
        // Marks voice output as pending again, which isUploadReady reads.
        responseState.voicePending = true;
        verifyHelper.submitting = false;
        currentWishIndex = 0;
        currentItemIndex = 0;
        if (wishContent != null) {
            currentWish = wishContent.getWishes().get(currentWishIndex);
            currentItems = currentWish.getContent();
        }
        wishView.onWishVerify(currentWishIndex);
        wishView.onWishItemVerify(currentItemIndex);
        wishView.onWishItemReset();
        DirUtil.clean(wishCacheDir);
    }

    public void rollbackItem() {
        // For example, with 2 wishes of 3 items, passing the last item leaves currentWishIndex at
        // 2 and currentItemIndex at 0, so this sets 1 and 3, and the decrement then selects item
        // 2.
        if (currentWishIndex >= wishContent.getWishes().size()) {
            // every wish was done: back past the last item of the last wish
            currentWishIndex--;
            currentItemIndex = currentItems.size();
        }
        // In the single-wish case the index is still at size, so this one decrement moves back to
        // the last item.
        currentItemIndex--;
        wishView.onWishItemVerify(currentItemIndex);
        // Takes the last response out of responseState, so the re-recorded item replaces it.
        responseState.rollback();
    }

    /**
     * Finishes with SUCCESS only once the local flow is finished; an earlier post from
     * onWishStatus does nothing.
     */
    public Runnable submitRunnable = new Runnable() {
        @Override
        public void run() {
            if (responseState.isWishFinished()) {
                finishWithCode(ZimCodes.SUCCESS);
            }
        }
    };

    @Override
    public void onWishStatus(String status, String message) {
        // When the server reports success before the local upload is done, the success is stored
        // and submission waits for submitRunnable after the upload.
        if (ZimCodes.SUCCESS.equals(status) && !responseState.isWishFinished() && screenFileIds.size() > 0) {
            // 本地流程未结束且有录屏文件时，延后提交结果
            responseState.setVerifySuccess(true);
            handler.removeCallbacks(submitRunnable);
            handler.post(submitRunnable);
            return;
        }
        super.onWishStatus(status, message);
    }

    /**
     * Maps an error code to a dialog. Z1029, Z1031 and Z7015 exit when confirmed, as do unknown
     * codes; the remaining listed codes only allow a retry.
     */
    private void showErrorDialog(String errCode) {
        String msg = null;
        String title = getString(R.string.wish_message_box_title_failed);
        boolean isExit = false;
        String buttonContent = getString(R.string.wish_dlg_retry);
        switch (errCode) {
            case "Z1029":
                msg = getString(R.string.wish_message_box_message_screen_not_support);
                isExit = true;
                buttonContent = getString(R.string.wish_dlg_exit);
                break;
            case "Z1031":
                msg = getString(R.string.wish_message_box_message_permission_not_granted);
                isExit = true;
                buttonContent = getString(R.string.wish_dlg_exit);
                break;
            case "Z7013":
                msg = String.format(getString(R.string.wish_dlg_timeout), currentItems.get(currentItemIndex).getTime());
                title = getString(R.string.wish_message_box_title_time_out);
                break;
            case "Z7006":
                msg = getString(R.string.wish_dlg_short_time);
                break;
            case "Z7007":
                msg = getString(R.string.wish_dlg_long_time);
                break;
            case "Z7008":
                msg = getString(R.string.wish_dlg_low_volume);
                break;
            case "Z7009":
                msg = getString(R.string.wish_dlg_no_lip_movement);
                break;
            case "Z7012":
                msg = getString(R.string.wish_dlg_no_face);
                break;
            case "Z7015":
                msg = getString(R.string.wish_dlg_resource_occupy);
                isExit = true;
                buttonContent = getString(R.string.wish_dlg_exit);
                // Z7015 is reported to the caller as Z1032 when the user exits.
                errCode = "Z1032";
                break;
            default:
                msg = getString(R.string.wish_dlg_default_error);
                isExit = true;
                // Any unlisted code ends the flow with EXIT.
                errCode = ZimCodes.EXIT;
                break;
        }
        final String finalErrCode = errCode;
        final boolean finalIsExit = isExit;
        // Logs a failure against the current item, so currentWish and currentItems must be set
        // when this runs.
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "recordFinish", "type", currentWish.getWishMode().getType(), "taskName", currentItems.get(currentItemIndex).getQuestion(), "taskIndex", currentWishIndex + "|" + currentItemIndex, "isSuccess", "false", "reason", msg);
        showMessageBox(title, msg, buttonContent, null, new IZimFragmentCallBack.MessageBoxCallBack() {
            @Override
            public void onOK() {
                // Exiting codes finish the flow; the retry log below is written in both cases.
                if (finalIsExit) {
                    finishWithCode(finalErrCode);
                }
                RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "recordRetry", "taskName", currentItems.get(currentItemIndex).getQuestion(), "taskIndex", currentWishIndex + "|" + currentItemIndex);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Marks wishControl as recording and replaces any running countdown with a new one lasting the
     * current item's time.
     */
    private boolean startItemTimer() {
        wishControl.setRecording(true);
        final IZimWishFragment.Item item = currentItems.get(currentItemIndex);
        if (itemTimer != null) {
            itemTimer.cancel();
            itemTimer = null;
        }
        itemTimer = CountdownTimer.start(item.getTime(), new CountdownTimer.Listener() {
            @Override
            public void onTick(final int leftSecond) {
                // Countdown callbacks are reposted to the main thread before they touch the view
                // or the state.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onTick(leftSecond);
                        }
                    });
                    return;
                }
                wishView.onTimeChanged(leftSecond, item.getTime());

            }

            @Override
            public void onTimeout() {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onTimeout();
                        }
                    });
                    return;
                }
                // On timeout the recording is stopped and only the current item is reset, so the
                // user retries that item, not the whole wish.
                verifyHelper.stop();
                verifyState.reset();
                wishView.onWishItemReset();
                showErrorDialog("Z7013");
            }
        });
        return true;
    }

    /**
     * Adds the OSS paths collected by generateOssContent to the base validation parameters.
     */
    @Override
    public ValidateParams getValidateParams() {
        ValidateParams params = super.getValidateParams();
        params.setVoiceAudioFileIds(voiceFileIds).setScreenVideoFileIds(screenFileIds);
        return params;
    }

    /**
     * Closing the page asks for confirmation through the exit dialog instead of closing at once.
     */
    @Override
    public IZimFragment.ICloseCallBack getCloseCallBack() {
        return new IZimFragment.ICloseCallBack() {
            @Override
            public void onClose() {
                showExitDialog();
            }
        };
    }

    /**
     * Face states 17 and 0 use the stack_time label; other states use the base label.
     */
    @Override
    public String getTimeLabel(int state) {
        switch (state) {
            case 17:
            case 0:
                return getString(R.string.stack_time);
        }
        return super.getTimeLabel(state);
    }
}
