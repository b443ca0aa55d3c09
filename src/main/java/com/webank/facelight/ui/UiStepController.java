/*
 * Holds the page's current step. Each time a step is set, it calls the one StepCallback method
 * that matches that step, so the order of steps is whatever order the callers set them in.
 */
package com.webank.facelight.ui;

/**
 * 刷脸页的步骤: 每次切换步骤时调用对应的回调.
 */
public class UiStepController {

    public enum UiStep {
        PREVIEW, FINDFACE, DETECTERROR, LIVEPREPARE, FACELIVE, PREVIEWERROR, UPLOAD, OUTOFTIME, RISKLIMIT, FINISHED
    }

    public interface StepCallback {
        boolean onPreview();

        boolean onFindFace();

        boolean onDetectError();

        boolean onLivePrepare();

        boolean onFaceLive();

        boolean onPreviewError();

        boolean onUpload2();

        boolean onOutOfTime();

        boolean onRiskLimit();

        boolean onFinished();
    }

    private final StepCallback callback;
    /**
     * Volatile, so a step set on one thread is seen by getCurrentStep on another thread. It is
     * null until the first setCurrentStep.
     */
    private volatile UiStep currentStep;

    public UiStepController(StepCallback callback) {
        this.callback = callback;
    }

    public UiStep getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(UiStep step) {
        // The step is stored before the callback runs, so the callback already sees the new step
        // through getCurrentStep. step must not be null, because a switch on a null enum throws.
        currentStep = step;
        switch (step) {
            case PREVIEW:
                callback.onPreview();
                break;
            case FINDFACE:
                callback.onFindFace();
                break;
            case DETECTERROR:
                callback.onDetectError();
                break;
            case LIVEPREPARE:
                callback.onLivePrepare();
                break;
            case FACELIVE:
                callback.onFaceLive();
                break;
            case PREVIEWERROR:
                callback.onPreviewError();
                break;
            case UPLOAD:
                callback.onUpload2();
                break;
            case OUTOFTIME:
                callback.onOutOfTime();
                break;
            case RISKLIMIT:
                callback.onRiskLimit();
                break;
            // FINISHED lands here. The boolean returned by each callback is ignored.
            default:
                callback.onFinished();
                break;
        }
    }
}
