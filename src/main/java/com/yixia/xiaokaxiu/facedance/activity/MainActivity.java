/*
 * Hosts the face-dance game on one screen: a GL camera view under a container where the define and
 * play-over view controllers take turns, with a play fragment added for each round.
 * DefinePresenter calls beginGame, the play fragment calls onGameFinish, and PlayOverPresenter
 * calls restart, cycling define, play and play-over. Screen recording starts with each round, and
 * a finished recording's path fills the single EditVideoModel that the play-over presenter
 * publishes.
 */
package com.yixia.xiaokaxiu.facedance.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.faceunity.display.FaceRender;
import com.faceunity.display.GameDisplay;
import com.yixia.videoedit.ScreenRecordManager;
import com.yixia.videoedit.listener.OnScreenRecordListener;
import com.yixia.xiaokaxiu.facedance.R;
import com.yixia.xiaokaxiu.facedance.base.BaseActivity;
import com.yixia.xiaokaxiu.facedance.bean.FaceExpression;
import com.yixia.xiaokaxiu.facedance.bean.FaceJoint;
import com.yixia.xiaokaxiu.facedance.config.GameConfig;
import com.yixia.xiaokaxiu.facedance.controller.DefineViewController;
import com.yixia.xiaokaxiu.facedance.controller.PlayOverViewController;
import com.yixia.xiaokaxiu.facedance.fragment.PlayFragment;
import com.yixia.xiaokaxiu.facedance.fresco.ImageLoader;
import com.yixia.xiaokaxiu.facedance.game.GameController;
import com.yixia.xiaokaxiu.facedance.game.Restartable;
import com.yixia.xiaokaxiu.facedance.model.EditVideoModel;
import com.yixia.xiaokaxiu.facedance.presenter.DefinePresenter;
import com.yixia.xiaokaxiu.facedance.presenter.PlayOverPresenter;
import com.yixia.xiaokaxiu.facedance.utils.FileUtils;

/**
 * The game's one screen: the camera view with the define, play and play-over screens over it.
 */
public class MainActivity extends BaseActivity implements GameController, Restartable {

    private GLSurfaceView mGlSurfaceView;
    private FrameLayout mControllerContainer;
    private GameDisplay mGameDisplay;
    private DefinePresenter mDefinePresenter;
    private DefineViewController mDefineViewController;
    private PlayFragment mPlayFragment;
    private PlayOverPresenter mPlayOverPresenter;
    private PlayOverViewController mPlayOverViewController;
    /**
     * One model for the activity's whole life: each finished recording overwrites its fields, and
     * the play-over presenter reads this same object through getEditVideoModel.
     */
    private final EditVideoModel mEditVideoModel = new EditVideoModel();

    @Override
    protected void initPresenter() {
        // Both presenters get this activity attached as their view, which is what their getView()
        // calls reach later.
        mDefinePresenter = new DefinePresenter(this);
        mDefinePresenter.attachView(this);
        mPlayOverPresenter = new PlayOverPresenter(this);
        mPlayOverPresenter.attachView(this);
    }

    @Override
    protected void initWindow() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void initView() {
        // Fresco must be up before a layout with a SimpleDraweeView is inflated.
        ImageLoader.initFresco(this);
        setContentView(R.layout.activity_main);
        mGlSurfaceView = (GLSurfaceView) findViewById(R.id.gl_surface_view);
        mControllerContainer = (FrameLayout) findViewById(R.id.controller_container);
    }

    @Override
    protected void initViewController() {
        // Both controllers share one container, and the play-over one is hidden at once so only
        // the define screen shows. This needs the presenters from initPresenter and
        // mControllerContainer from initView.
        mDefineViewController = new DefineViewController(this);
        mDefineViewController.attachPresenter(mDefinePresenter);
        mDefineViewController.attachRoot(mControllerContainer);
        mPlayOverViewController = new PlayOverViewController(this);
        mPlayOverViewController.attachPresenter(mPlayOverPresenter);
        mPlayOverViewController.attachRoot(mControllerContainer);
        mPlayOverViewController.hideView();
    }

    @Override
    protected void initData() {
        // The GameDisplay drives the GL view and the camera; getFaceInfo, getFacePicture and the
        // tracking listener all go through it, so it must exist before any of them is used.
        mGameDisplay = new GameDisplay(this, mGlSurfaceView);
        mGameDisplay.init();
        mDefineViewController.onViewRealVisible();
        ScreenRecordManager.onCreate(this);
    }

    @Override
    protected void initEvent() {
        mGameDisplay.setTrackingListener(new FaceRender.TrackingListener() {
            @Override
            public void onTrackingChanged(boolean isTrackingLost) {
                // Losing or regaining the face updates the define screen's recognition tip.
                mDefineViewController.setRecognizeTips(isTrackingLost);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The display resumes first, then both controllers; onPause pauses only the display.
        mGameDisplay.onResume();
        mDefineViewController.onResume();
        mPlayOverViewController.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGameDisplay.onPause();
    }

    @Override
    protected void onDestroy() {
        // The presenters let go of the activity before the base class finishes destroying it.
        mDefinePresenter.detachView();
        mPlayOverPresenter.detachView();
        super.onDestroy();
    }

    /** The tracker's expression values for the face in view; called off the main thread too. */
    public float[] getFaceInfo() {
        return mGameDisplay.getFaceInfo();
    }

    @Override
    public FaceJoint getDetectionInfo() {
        // FaceExpression turns the raw expression values into a result, and recognizeFaceJoint
        // then fills the joint. DefinePresenter checks the joint for an eye and a mouth and
        // compares it with the saved faces.
        FaceJoint faceJoint = new FaceJoint(FaceExpression.recognizeResult(getFaceInfo()));
        faceJoint.recognizeFaceJoint();
        return faceJoint;
    }

    /**
     * The camera's current picture of the player; a plain image of the same size while the camera
     * has delivered none.
     */
    public Bitmap getFacePicture() {
        int width = mGameDisplay.getCameraWidth();
        int height = mGameDisplay.getCameraHeight();
        byte[] nv21 = mGameDisplay.getCameraNV21Byte();
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // NV21 holds a full-size luma plane followed by one interleaved V,U pair for each 2x2
        // block, so a frame needs width*height*3/2 bytes. At 640x480 that is 307200 + 153600 =
        // 460800; a shorter or missing frame gives a grey picture instead.
        if (nv21 == null || nv21.length < width * height * 3 / 2) {
            picture.eraseColor(Color.DKGRAY);
            return picture;
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xff;
                // Row y>>1 of the chroma plane and the even column x&~1 locate the pixel's pair.
                // At width 640, pixel (3,5) reads V at 307200 + 2*640 + 2 = 308482 and U at the
                // next byte.
                int uv = width * height + (y >> 1) * width + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                // These are the usual full-range YUV-to-RGB weights, and each channel is clamped
                // because the sums can fall outside 0..255.
                pixels[y * width + x] = Color.rgb(clamp(luma + 1.402f * v),
                        clamp(luma - 0.344f * u - 0.714f * v), clamp(luma + 1.772f * u));
            }
        }
        // A stride of width fills the bitmap row by row from the packed pixel array.
        picture.setPixels(pixels, 0, width, 0, 0, width, height);
        return picture;
    }

    private static int clamp(float value) {
        // The cast truncates toward zero before clamping: 300.7 gives 255, and -12.3 gives -12 and
        // then 0.
        return Math.max(0, Math.min(255, (int) value));
    }

    @Override
    public void beginGame() {
        // DefinePresenter calls this in its blowing stage; the define screen hides and a new
        // fragment takes the fragment container.
        mDefineViewController.hideView();
        mPlayFragment = new PlayFragment();
        replaceFragment(mPlayFragment, R.id.fragment_container);
        // startGame needs the fragment's views, which the committed transaction creates.
        getSupportFragmentManager().executePendingTransactions();
        mPlayFragment.startGame();
        // Screen recording starts with each round, and every activity result is passed on to
        // ScreenRecordManager below.
        ScreenRecordManager.start(this);
    }

    /** Called by the play fragment when the round is over: the play-over screen shows its time. */
    public void onGameFinish() {
        // The fragment is removed and the field cleared, so the next beginGame builds a fresh one.
        removeFragment(mPlayFragment);
        mPlayFragment = null;
        mPlayOverViewController.showView();
        mPlayOverPresenter.showScore(GameConfig.playedSeconds);
    }

    /** Play again: back to the define screen with the saved faces. */
    @Override
    public void restart() {
        mPlayOverViewController.hideView();
        mDefineViewController.setRestart(true);
        mDefineViewController.showView();
        mDefineViewController.onRestart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result goes to ScreenRecordManager together with a listener for the
        // finished file's path.
        ScreenRecordManager.onActivityResult(this, requestCode, resultCode, data, new OnScreenRecordListener() {
            @Override
            public void onRecordFinish(String path) {
                // The listener may run off the main thread, so the model update and the presenter
                // call are posted to the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fillEditVideoModel(path);
                    }
                });
            }
        });
    }

    /** The finished recording becomes the video that the play-over screen saves or publishes. */
    private void fillEditVideoModel(String path) {
        // replace drops every ".mp4" in the file name, so /sdcard/rec/1234.mp4 gives 1234 and the
        // covers become coverDir + 1234.jpg and 1234.webp.
        String name = new java.io.File(path).getName().replace(".mp4", "");
        mEditVideoModel.inputVideoPath = path;
        // Input and output are the same file, so the recording is handed on as it is.
        mEditVideoModel.outPutVideoPath = path;
        mEditVideoModel.outPutVideoCoverPath = FileUtils.coverDir + name + ".jpg";
        mEditVideoModel.outputVideoCoverWebpPath = FileUtils.coverDir + name + ".webp";
        // Takes GameConfig.playedSeconds as it stands when the recording arrives.
        mEditVideoModel.videoTime = GameConfig.playedSeconds;
        mEditVideoModel.videoTitle = getString(R.string.app_name);
        // Hands the refilled model to the edit manager, which is created on the first recording.
        mPlayOverPresenter.resetEditManager();
    }

    /**
     * Returns the same object every time, so callers see later refills.
     */
    public EditVideoModel getEditVideoModel() {
        return mEditVideoModel;
    }
}
