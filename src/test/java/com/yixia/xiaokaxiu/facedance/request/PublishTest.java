/*
 * Publishes a round against StandInServer running on this machine and reads the stored bytes back
 * over HTTP. Requests finish asynchronously: run() attaches a listener, and waitFor polls for up
 * to 20 s of real time, idling the main looper and sleeping 10 ms between checks. Uploads bind
 * UploaderService, call start, and collect the upload broadcasts from listen() until the last one
 * is complete or negative. Tests that change server or config fields put them back in finally
 * blocks. randomFile seeds its generator with the size, so files of equal size hold equal bytes.
 */
package com.yixia.xiaokaxiu.facedance.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.yixia.FDApplication;
import com.yixia.model.MemberModel;
import com.yixia.request.RequestResult;
import com.yixia.request.SXBaseDataRequest;
import com.yixia.upload.UploadConfig;
import com.yixia.upload.UploadLogger;
import com.yixia.upload.service.UploaderService;
import com.yixia.xiaokaxiu.facedance.config.GameConfig;
import com.yixia.xiaokaxiu.facedance.host.AndroidHost;
import com.yixia.xiaokaxiu.facedance.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Publishing a round against the stand-in server: sign-in, the cover upload, the video's
 * resumable upload through UploaderService and the video record.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishTest {

    /**
     * The tests read its base URL and recorded videos and change its part settings.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        AndroidHost.prepare();
        server = StandInServer.startOnce();
    }

    @Test
    public void signInKeepsTheMember() {
        // Signs in with both a username and a nickname.
        RequestResult result = run(new AuthByXKXRequest(), params("username", "player-1", "nickname", "Ann"));
        assertTrue(result.isSuccess());
        MemberModel member = (MemberModel) result.data;
        // Saving the member is what makes isLogin true and getLoginMember return it.
        FDApplication.saveLoginMember(member);

        assertTrue(FDApplication.isLogin());
        assertEquals("Ann", FDApplication.getLoginMember().getNickname());
        // A second sign-in with the same username and no nickname returns the same member id.
        RequestResult again = run(new AuthByXKXRequest(), params("username", "player-1"));
        assertEquals(member.memberId, ((MemberModel) again.data).memberId);
    }

    @Test
    public void coverUploadStoresTheSameBytes() throws Exception {
        File cover = randomFile("cover.webp", 3000);
        UploadFileRequest request = new UploadFileRequest();
        // The request posts the file at this path under the key file.
        request.requestPostFile.put("file", cover.getPath());

        RequestResult result = run(request, params("type", "1"));

        assertTrue(result.isResponseSuccess());
        // result.data is the URL of the stored cover; fetching it must give back exactly the
        // uploaded bytes.
        assertArrayEquals(Files.readAllBytes(cover.toPath()), get((String) result.data));
    }

    @Test
    public void videoUploadThroughTheServiceStoresTheSameBytes() throws Exception {
        // 3 × 131,072 + 5000 = 398,216 bytes: with the server's default 128 KiB parts, that is
        // three full parts and a fourth of 5000 bytes.
        File video = randomFile("round.mp4", 3 * 128 * 1024 + 5000);
        File cover = randomFile("round.jpg", 2000);
        // Registered before the upload, so no broadcast is missed.
        List<Intent> events = listen();

        Intent done = upload(video, cover, events);

        assertEquals(UploaderService.INF_COMPLETE, done.getIntExtra("type", 0));
        // At least one progress broadcast came before completion.
        assertTrue(types(events).contains(UploaderService.INF_PROGRESS));
        // The upload records the scid under the video's path; the server stores the video as
        // files/scid.mp4.
        String scid = UploadLogger.getScidByPath(video.getPath());
        assertArrayEquals(Files.readAllBytes(video.toPath()), get(server.base + "/files/" + scid + ".mp4"));
        // The upload_thumb extra carries the URL of the uploaded cover.
        assertArrayEquals(Files.readAllBytes(cover.toPath()), get(done.getStringExtra("upload_thumb")));
    }

    @Test
    public void createdVideoIsRecorded() throws Exception {
        // Signs in and saves the member, so getMemberId has a value for the record.
        FDApplication.saveLoginMember((MemberModel) run(new AuthByXKXRequest(), params("username", "player-2")).data);
        File video = randomFile("record.mp4", 200 * 1024);
        // Uploads first, so that the video has a scid to record.
        upload(video, randomFile("record.jpg", 1000), listen());
        String scid = UploadLogger.getScidByPath(video.getPath());

        RequestResult result = run(new VideoCreateRequest(), params("memberid", String.valueOf(FDApplication.getMemberId()),
                "scid", scid, "title", "round", "topic", "#要比脸吗#"));

        assertTrue(result.isResponseSuccess());
        // The newest entry in the server's list is this request's record.
        Map<String, String> record = server.videos.get(server.videos.size() - 1);
        assertEquals(scid, record.get("scid"));
        assertEquals(String.valueOf(FDApplication.getMemberId()), record.get("memberid"));
    }

    @Test
    public void failuresReachTheListenerAsFailedResults() {
        UploadFileRequest missing = new UploadFileRequest();
        // A path in the cache dir that is never written.
        missing.requestPostFile.put("file", new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.webp").getPath());
        RequestResult result = run(missing, params("type", "1"));
        assertFalse(result.isResponseSuccess());

        result = run(new AuthByXKXRequest(), params());
        assertFalse(result.isSuccess());
        // With no params the sign-in fails, and the server's message reaches the result.
        assertEquals("username is required", result.responseMessage);

        String api = GameConfig.apiBaseUrl;
        // Points at a path the server does not serve; the finally block restores the base URL even
        // if run fails.
        GameConfig.apiBaseUrl = server.base + "/nowhere";
        try {
            result = run(new VideoCreateRequest(), params("scid", "x"));
        } finally {
            GameConfig.apiBaseUrl = api;
        }
        assertFalse(result.isResponseSuccess());
        // resultCode carries the HTTP status.
        assertEquals(404, result.resultCode);
    }

    @Test
    public void uploadWithoutItsCoverFails() throws Exception {
        File video = randomFile("nocover.mp4", 1000);
        // The cover file is never written, so the upload cannot read it.
        Intent done = upload(video, new File(video.getParent(), "nocover.jpg"), listen());

        assertEquals(UploaderService.ERR_IO_EXCEP, done.getIntExtra("type", 0));
    }

    @Test
    public void oddSizedPartsStoreTheSameBytes() throws Exception {
        // 100,000-byte parts: 3 × 100,000 + 500 = 300,500 bytes, which is three full parts and a
        // 500-byte part, none of them aligned to 128 KiB.
        server.chunkSize = 100 * 1000;
        try {
            File video = randomFile("odd.mp4", 3 * 100 * 1000 + 500);
            assertEquals(UploaderService.INF_COMPLETE, upload(video, randomFile("odd.jpg", 700), listen()).getIntExtra("type", 0));
            String scid = UploadLogger.getScidByPath(video.getPath());
            assertArrayEquals(Files.readAllBytes(video.toPath()), get(server.base + "/files/" + scid + ".mp4"));
        } finally {
            // Restores the default part size the other tests rely on.
            server.chunkSize = 128 * 1024;
        }
    }

    @Test
    public void refusedPartFailsTheUploadAtOnce() throws Exception {
        // The server refuses the part at this index; -1 in finally restores the setting the other
        // tests run with.
        server.refusedPart = 1;
        try {
            Intent done = upload(randomFile("refused.mp4", 1000), randomFile("refused.jpg", 500), listen());
            // The final broadcast is an IO error.
            assertEquals(UploaderService.ERR_IO_EXCEP, done.getIntExtra("type", 0));
        } finally {
            server.refusedPart = -1;
        }
    }

    @Test
    public void uploadTokensStayOutOfTheLogs() throws Exception {
        // Logging is turned on so the upload writes its log file; finally turns it off again.
        UploadConfig.setLogEnabled(true);
        try {
            upload(randomFile("logged.mp4", 1000), randomFile("logged.jpg", 500), listen());
        } finally {
            UploadConfig.setLogEnabled(false);
        }
        // Collects both the upload log file and the messages captured by ShadowLog.
        StringBuilder logs = new StringBuilder(uploadLog());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logs.append(item.msg).append('\n');
        }
        assertTrue(logs.indexOf("image_token") >= 0);
        // The logs must name image_token yet contain no text starting with secret-; on failure,
        // the whole log is printed.
        assertFalse(logs.toString(), logs.indexOf("secret-") >= 0);
    }

    private static String uploadLog() throws Exception {
        // Read as UTF-8 from log_upload.log in the upload file directory.
        return new String(Files.readAllBytes(new File(UploadConfig.getFileDir(), "log_upload.log").toPath()), "UTF-8");
    }

    private static Map<String, String> params(String... pairs) {
        Map<String, String> params = new HashMap<>();
        // Arguments come as key, value pairs; an odd count makes pairs[i + 1] throw.
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        return params;
    }

    private static RequestResult run(SXBaseDataRequest request, Map<String, String> params) {
        // A one-element array lets the listener, an inner class, hand back its result.
        final RequestResult[] finished = new RequestResult[1];
        request.setupWithListener(new SXBaseDataRequest.RequestListener() {
            @Override
            public void requestDidStarted(SXBaseDataRequest request) {
            }

            @Override
            public void requestDidFinished(SXBaseDataRequest request, RequestResult result) {
                finished[0] = result;
            }
        }, params).execute();
        // Returns only once the listener has been called.
        waitFor(() -> finished[0] != null);
        return finished[0];
    }

    /** Starts the upload and returns its last broadcast: complete, or a failure. */
    private static Intent upload(File video, File cover, List<Intent> events) {
        Context app = RuntimeEnvironment.getApplication();
        UploaderService[] bound = new UploaderService[1];
        // AndroidHost maps this intent to a created service, so the connection is delivered as the
        // looper runs.
        app.bindService(new Intent(app, UploaderService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The local binder gives access to the service object itself.
                bound[0] = ((UploaderService.LocalBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        waitFor(() -> bound[0] != null);
        // start must return true, or the test fails before waiting.
        assertTrue(bound[0].start(video.getPath(), video.getPath(), cover.getPath(), 15000, "suid", -1, "", "", "", "round"));
        // Waits until the newest broadcast is an end; earlier progress broadcasts are kept in
        // events.
        waitFor(() -> !events.isEmpty() && end(events.get(events.size() - 1)));
        return events.get(events.size() - 1);
    }

    private static boolean end(Intent event) {
        int type = event.getIntExtra("type", 0);
        // Complete, or any negative type, ends an upload; ERR_IO_EXCEP is among the negative
        // types, since the failure tests end on it.
        return type == UploaderService.INF_COMPLETE || type < 0;
    }

    private static List<Intent> listen() {
        List<Intent> events = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter(UploaderService.BROADCAST_UPLOAD_ACTION));
        return events;
    }

    private static List<Integer> types(List<Intent> events) {
        List<Integer> types = new ArrayList<>();
        for (Intent event : events) {
            // A broadcast without a type counts as 0.
            types.add(event.getIntExtra("type", 0));
        }
        return types;
    }

    private static void waitFor(java.util.function.BooleanSupplier done) {
        // The deadline is in real time, because the work runs on background threads.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs main-looper tasks, so results that background work posts there are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives the background threads real time to progress between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static File randomFile(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeded with the size, so the same size always gives the same bytes.
        new Random(size).nextBytes(bytes);
        // Written into the app's cache dir; a file with the same name is overwritten.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static byte[] get(String url) throws Exception {
        assertNotNull(url);
        // A plain GET; all bytes are read before the stream closes.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
