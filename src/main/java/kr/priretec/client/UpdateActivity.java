package kr.priretec.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

// 게임 시작 전 최신 클라이언트 파일을 받아오는 화면.
//
// 원리: 서버의 정답 목록(manifest.json)과 폰의 파일을 대조해 다른 것만 받는다. 한 파일은 임시
// 이름(.raondl)으로 받아 크기·SHA-256 이 검증된 뒤에만 이름을 바꿔 제자리에 놓는다. 중단돼도
// 이미 받은 분량은 조각 파일에 남아 다음 실행 때 이어 받는다.
//
// 정답 목록의 각 항목: "p"=경로, "s"=크기, "h"=SHA-256, "o"="pc" 면 PC 빌드 파일(건너뜀),
// "m"="n" 이면 있기만 하면 검사하지 않는 파일(기본 "a"=해시 대조).
public class UpdateActivity extends Activity {
    private static final String TAG = "RAON";
    private static final String UA = "RaonUpdater/1.0 (Android)";
    private static final String PART = ".raondl";
    // 진행 상태 파일 — 파일마다 크기·수정 시각·SHA-256 을 적어 두어 다음 실행 때 다시 해시하지 않는다.
    private static final String INDEX = ".raon_update_index.json";
    // 이 이상 휴대폰 데이터로 받으려 할 때 한 번 더 물어본다(Wi-Fi 권장).
    private static final long ASK_METERED_BYTES = 50L * 1024 * 1024;
    private static final int WORKERS = 4;

    private final AtomicLong done = new AtomicLong();   // 받은 누적 바이트
    private final AtomicLong total = new AtomicLong();  // 화면 표시용 전체 바이트
    private long speedT, speedB; // 속도 계산용 이전 시각/받은 양
    private double speed;        // 현재 속도(받은 양 증가 분 / 시간 증가 분)
    private File root;           // 파일들이 사는 data 폴더
    private TextView status, detail;
    private ProgressBar bar;
    private Button retry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 이미 게임 화면이 떠 있다면 업데이트하지 않고 그 화면으로 되돌려 보낸다.
        if (RaonActivity.sRunning) { startGame(); return; }
        root = getFilesDir();
        buildUi();
        // 업데이트 중 화면이 꺼지지 않게 한다.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        begin();
    }

    private void buildUi() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(Color.rgb(0x18, 0x16, 0x14));
        int p = dp(32);
        box.setPadding(p, p, p, p);
        TextView title = new TextView(this);
        title.setText("라온");
        title.setTextColor(Color.rgb(0xf0, 0xdc, 0xaa));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        box.addView(title);
        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        status.setPadding(0, dp(18), 0, dp(10));
        box.addView(status);
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        box.addView(bar, new LinearLayout.LayoutParams(dp(420), ViewGroup.LayoutParams.WRAP_CONTENT));
        detail = new TextView(this);
        detail.setTextColor(Color.rgb(0xc8, 0xc8, 0xc8));
        detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        detail.setPadding(0, dp(8), 0, dp(12));
        box.addView(detail);
        for (TextView t : new TextView[]{title, status, detail}) t.setGravity(Gravity.CENTER_HORIZONTAL);
        retry = new Button(this);
        retry.setText("다시 시도");
        retry.setVisibility(View.GONE);
        retry.setOnClickListener(v -> begin());
        box.addView(retry, new LinearLayout.LayoutParams(dp(200), ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(box);
    }

    /**
     * The value is rounded to the nearest pixel. For example, 32dp at density 2.625 gives 84.5,
     * which becomes 84.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    private void ui(Runnable r) { runOnUiThread(r); }

    private void setStatus(String s) {
        Log.i(TAG, "update: " + s);
        ui(() -> status.setText(s));
    }

    private void progress(long got, long of) {
        long now = System.currentTimeMillis();
        ui(() -> {
            // The bar runs from 0 to 1000, set in buildUi. An unknown total (of ≤ 0) shows 0.
            bar.setProgress(of > 0 ? (int) (got * 1000 / of) : 0);
            if (now - speedT >= 1000) {
                // Speed is recomputed at most once per second. The first call only sets the
                // baseline. For example, 20,000,000 bytes gained over 2000ms gives 10,000,000 B/s,
                // shown as 10.0MB/s.
                speed = (speedT == 0) ? 0 : Math.max(0, got - speedB) * 1000.0 / (now - speedT);
                speedT = now; speedB = got;
            }
            String s = fmt(got) + " / " + fmt(of);
            if (speed > 0 && got < of) {
                // The remaining time is rounded down and then 1 is added. For example, 300MB left
                // at 10MB/s is 30s, which gives 0 + 1 = 1 minute.
                s += String.format(" · %.1fMB/s · 남은 시간 약 %d분", speed / 1e6, (long) ((of - got) / speed / 60) + 1);
            }
            detail.setText(s);
        });
    }

    private static String fmt(long b) {
        if (b >= 1_000_000_000L) return String.format("%.1fGB", b / 1e9);
        return String.format("%.1fMB", b / 1e6);
    }

    private void fail(final String msg) {
        Log.w(TAG, "update failed: " + msg);
        ui(() -> {
            status.setText("실패 — 다시 시도해 주세요");
            detail.setText(msg);
            retry.setVisibility(View.VISIBLE);
        });
    }

    // 업데이트를 별도 스레드에서 시작한다(끝나면 게임 화면으로, 실패하면 다시 시도 버튼을 보인다).
    private void begin() {
        retry.setVisibility(View.GONE);
        status.setText("업데이트 확인 중…");
        detail.setText("");
        bar.setProgress(0);
        new Thread(() -> {
            try {
                // A false result means fail() has already shown the retry button.
                if (run()) ui(this::startGame);
            } catch (Throwable t) {
                fail(t.getMessage() == null ? t.toString() : t.getMessage());
            }
        }, "raon-update").start();
    }

    // 게임 실행 화면으로 넘어간다. 이미 떠 있는 게임 화면이 있으면 새로 만들지 않고 앞으로 가져온다.
    private void startGame() {
        Intent i = new Intent(this, RaonActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
        finish();
    }

    // 정답을 받아올 서버 주소 목록(assets/update/bases.txt). 한 줄에 한 개, '#' 으로 시작하는 줄은
    // 건너뛰며, 앞쪽 주소부터 시도한다.
    private List<String> bases() {
        List<String> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(getAssets().open("update/bases.txt"), "UTF-8"))) {
            String l;
            while ((l = r.readLine()) != null) {
                l = l.trim();
                if (!l.isEmpty() && !l.startsWith("#")) out.add(l.replaceAll("/+$", ""));
            }
        } catch (Exception ignored) {}
        return out;
    }

    private static HttpURLConnection open(String url) throws Exception {
        return open(url, 0);
    }

    // from 이 0이 아니면 Range 요청으로 그 지점부터만 받으며, 206 이 오면 이어받기가 성공한 것,
    // 200 이 오면 서버가 무시하고 처음부터 보낸 것이다.
    private static HttpURLConnection open(String url, long from) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("User-Agent", UA);
        c.setRequestProperty("Cache-Control", "no-cache"); // 캐시를 거치지 않게
        if (from > 0) c.setRequestProperty("Range", "bytes=" + from + "-");
        c.setConnectTimeout(20000);
        c.setReadTimeout(60000);
        int code = c.getResponseCode();
        // A 206 is accepted only when a Range header was sent. Any other code closes the
        // connection and throws.
        if (code != HttpURLConnection.HTTP_OK && !(from > 0 && code == HttpURLConnection.HTTP_PARTIAL)) { c.disconnect(); throw new Exception("HTTP " + code); }
        return c;
    }

    // 파일 이름의 각 조각을 URL 이스케이프한다(UTF-8, 공백은 %20).
    private static String enc(String rel) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Only the segments are encoded, so the slashes survive. For example, "a b/c+d" becomes
        // "a%20b/c%2Bd".
        for (String part : rel.split("/")) {
            if (sb.length() > 0) sb.append('/');
            sb.append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
        }
        return sb.toString();
    }

    // 정답 목록을 받아온다(format 1 만 받아들인다).
    private JSONObject fetchManifest(List<String> bases) throws Exception {
        Exception last = null;
        // 모든 주소가 실패하면 2초 쉬고 한 라운드 더 시도한다.
        for (int round = 0; round < 2; round++) {
            for (String b : bases) {
                HttpURLConnection c = null;
                try {
                    // 캐시를 우회하려고 주소에 시각을 붙인다.
                    c = open(b + "/manifest.json?t=" + (System.currentTimeMillis() / 1000));
                    StringBuilder sb = new StringBuilder();
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                        String t;
                        while ((t = r.readLine()) != null) sb.append(t);
                    }
                    JSONObject m = new JSONObject(sb.toString());
                    if (m.optInt("format") != 1) throw new Exception("목록 형식이 다르다");
                    return m;
                } catch (Exception e) {
                    last = e;
                } finally {
                    if (c != null) c.disconnect();
                }
            }
            Thread.sleep(2000);
        }
        Log.w(TAG, "manifest fetch failed: " + last);
        // 사용자에게는 가능한 원인을 한글로 안내한다(원인은 logcat 에 남는다).
        throw new Exception("업데이트 서버에 연결할 수 없습니다.\n"
                + "인터넷(Wi-Fi · 휴대폰 데이터) 연결을 확인한 뒤 다시 시도해 주세요.");
    }

    // ---- 해시 / 진행 상태 ----

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Masking with 0xff keeps negative bytes from printing with a sign. For example, (byte)-1
        // becomes "ff".
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    // 파일의 SHA-256 을 계산하며 읽은 만큼 counter 에 더해 진행률을 보인다.
    private String sha256(File f, AtomicLong counter, long t) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[1 << 20];
        try (InputStream in = new FileInputStream(f)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
                progress(counter.addAndGet(n), t);
            }
        }
        return hex(md.digest());
    }

    // 진행 상태 불러오기: {경로: [파일 크기, 마지막 수정 시각(ms), sha256]}. 없거나 깨졌으면 빈 색인.
    private JSONObject loadIndex() {
        File f = new File(root, INDEX);
        try (InputStream in = new FileInputStream(f)) {
            byte[] d = new byte[(int) f.length()];
            // The loop is needed because read() may return fewer bytes than requested. A short
            // file leaves trailing zero bytes, which makes the JSON parse fail and yields an empty
            // index.
            for (int off = 0; off < d.length; ) {
                int n = in.read(d, off, d.length - off);
                if (n <= 0) break;
                off += n;
            }
            return new JSONObject(new String(d, "UTF-8"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    // 진행 상태 저장(임시 파일에 쓴 뒤 이름을 바꾸어, 저장 중 끊더라도 반쯤 쓴 색인이 남지 않게 한다).
    private void saveIndex(JSONObject idx) {
        File tmp = new File(root, INDEX + ".tmp");
        try (OutputStream o = new FileOutputStream(tmp)) {
            o.write(idx.toString().getBytes("UTF-8"));
        } catch (Exception e) { // 색인 저장 실패는 치명적이지 않다 — 다음 실행 때 다시 해시할 뿐
            return;
        }
        tmp.renameTo(new File(root, INDEX));
    }

    // ---- 정답 목록 걸러내기 ----

    // 정답 목록의 파일 이름이 data 폴더 밖을 가리키지 않는지 본다. 절대 경로, 역슬래시, ':',
    // 빈 조각, "." / ".." 는 차단한다.
    private static String safeRel(String rel) throws Exception {
        if (rel.startsWith("/") || rel.contains("\\") || rel.contains(":"))
            throw new Exception("잘못된 경로: " + rel);
        for (String p : rel.split("/")) {
            if (p.isEmpty() || p.equals(".") || p.equals(".."))
                throw new Exception("잘못된 경로: " + rel);
        }
        return rel;
    }

    // ---- 정리 ----

    // 받는 중 파일은 원래 이름에 .해시12자.raondl 을 붙인 이름으로 둔다. 이름에 정답 해시가 들어가
    // 있어 받을 내용이 바뀌면 다른 조각 파일이 된다.
    private static String partName(String rel, String hash) {
        // The manifest hash must be at least 12 characters long, or substring throws.
        return rel + "." + hash.substring(0, 12) + PART;
    }

    // 이번 정답에서 필요 없어진 조각 파일 제거.
    private static void cleanParts(File d, Set<String> keep) {
        File[] fs = d.listFiles();
        if (fs == null) return;
        for (File f : fs) {
            // The search recurses into subfolders, because parts sit next to their target paths.
            if (f.isDirectory()) cleanParts(f, keep);
            else if (f.getName().endsWith(PART) && !keep.contains(f.getAbsolutePath())) f.delete();
        }
    }

    // 종량제 네트워크인지(정보가 없으면 종량으로 본다) — 큰 다운로드 전 한 번 물어보기 위해.
    private boolean isMetered() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            Network n = cm.getActiveNetwork();
            NetworkCapabilities nc = n == null ? null : cm.getNetworkCapabilities(n);
            return nc == null || !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        } catch (Exception e) {
            // A null network or null capabilities counts as metered, but an exception counts as
            // not metered, so no prompt is shown.
            return false;
        }
    }

    // 큰 다운로드를 휴대폰 데이터로 진행할지 UI 에 물어본다(거절이면 false). 백그라운드 스레드에서 호출.
    private boolean askMetered(final long bytes) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean ok = new AtomicBoolean(false);
        ui(() -> new AlertDialog.Builder(this)
                .setTitle("휴대폰 데이터 사용")
                .setMessage("Wi-Fi 가 아닙니다. 휴대폰 데이터로 " + fmt(bytes) + " 를 받습니다.\n계속할까요?")
                .setCancelable(false)
                .setPositiveButton("받기", (d, w) -> { ok.set(true); latch.countDown(); })
                .setNegativeButton("나중에", (d, w) -> latch.countDown())
                .show());
        // This blocks the calling worker until a button is pressed. The dialog cannot be
        // cancelled, so one of the two handlers always releases the latch.
        latch.await();
        return ok.get();
    }

    // ---- 메인 업데이트 루프 ----

    // true 면 최신/완료(게임 시작), false 면 실패(사용자 다시 시도 대기).
    private boolean run() throws Exception {
        List<String> bases = bases();
        // Returning true here starts the game with no check at all.
        if (bases.isEmpty()) { setStatus("업데이트 주소가 없는 빌드 — 건너뜁니다"); return true; }

        JSONObject m = fetchManifest(bases);
        JSONArray files = m.getJSONArray("files");
        JSONObject idx = loadIndex();

        // 1) 확인 단계 — 정답 목록과 대조해 받아야 할 파일을 가려낸다. 크기·수정 시각이 색인과 같으면
        //    색인의 해시를 쓰고, 아니면 파일을 읽어 SHA-256 을 계산해 색인에 적는다.
        setStatus("파일 확인 중…");
        long checkTotal = 0;
        // checkTotal includes the skipped "pc" and unchecked "n" entries too, because each of
        // those adds its full size to checked. This lets the bar reach 1000 at the end.
        for (int i = 0; i < files.length(); i++) checkTotal += files.getJSONObject(i).getLong("s");
        AtomicLong checked = new AtomicLong();
        List<JSONObject> need = new ArrayList<>();
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            String rel = safeRel(f.getString("p"));
            long size = f.getLong("s");
            String mo = f.optString("o");
            if ("pc".equals(mo)) { checked.addAndGet(size); continue; } // 건너뜀
            // salua/login.sq 는 모드와 무관하게 있기만 하면 검사하지 않는다.
            String mode = "salua/login.sq".equals(rel) ? "n" : f.optString("m", "a");
            File local = new File(root, rel);
            if (!local.exists()) {
                need.add(f);
                checked.addAndGet(size);
                continue;
            }
            if ("n".equals(mode)) { checked.addAndGet(size); continue; } // 있기만 하면 된다(검증 안 함)
            // A length mismatch alone proves the file differs, so the file is queued without being
            // read.
            if (local.length() != size) { need.add(f); checked.addAndGet(size); continue; } // 해시 없이도 받아야 함을 안다
            String h;
            JSONArray e = idx.optJSONArray(rel);
            // The recorded hash is reused only when both the length and the modification time
            // match the index entry. Any rewrite of the file that changes its modification time
            // forces a fresh SHA-256.
            if (e != null && e.optLong(0) == local.length() && e.optLong(1) == local.lastModified()) {
                // 색인 적중 — 크기·수정 시각이 그대로이므로 기록된 해시를 쓴다.
                h = e.optString(2);
                checked.addAndGet(size);
            } else {
                h = sha256(local, checked, checkTotal);
                idx.put(rel, new JSONArray().put(local.length()).put(local.lastModified()).put(h));
            }
            progress(checked.get(), checkTotal);
            if (!h.equals(f.getString("h"))) need.add(f);
        }
        saveIndex(idx);

        // 2) 정리 — 이번에 받을 파일의 조각만 남기고 지운다
        Set<String> keep = new HashSet<>();
        // These are absolute paths because cleanParts compares them with getAbsolutePath(). A part
        // whose name embeds an older hash is not in this set and gets deleted.
        for (JSONObject f : need) keep.add(new File(root, partName(f.getString("p"), f.getString("h"))).getAbsolutePath());
        cleanParts(root, keep);

        if (need.isEmpty()) { setStatus("최신 판입니다"); return true; }

        long bytes = 0;
        for (JSONObject f : need) bytes += f.getLong("s");

        // 받을 양에 256MB 여유를 더한 만큼의 공간이 있어야 한다.
        if (root.getUsableSpace() < bytes + 256L * 1024 * 1024)
            throw new Exception(String.format("저장 공간이 부족합니다 — %.1fGB 가 더 필요합니다.",
                    (bytes + 256L * 1024 * 1024 - root.getUsableSpace()) / 1e9));
        if (bytes > ASK_METERED_BYTES && isMetered() && !askMetered(bytes)) {
            fail("휴대폰 데이터로 받지 않았습니다. Wi-Fi 에서 다시 시도해 주세요."); return false;
        }

        // 3) 내려받기 — 큰 파일부터 앞에 둔다, 최대 WORKERS 개 동시.
        total.set(bytes);
        done.set(0); // 받는 단계 진행 누적 초기화
        speedT = 0;  // 받는 단계 시작 — 확인 시간이 속도에 섞이지 않게
        setStatus(String.format("업데이트 받는 중… (%d개 · %s)", need.size(), fmt(bytes)));
        // The list is sorted by size, descending, so the largest files start first across the
        // WORKERS threads.
        Collections.sort(need, (a, c) -> Long.compare(c.optLong("s"), a.optLong("s")));
        ExecutorService ex = Executors.newFixedThreadPool(WORKERS);
        List<Future<?>> fs = new ArrayList<>();
        // Submitting as a Callable lets an exception from download() come back through
        // Future.get() as an ExecutionException.
        for (JSONObject f : need) fs.add(ex.submit(() -> { download(bases, f); return null; }));
        ex.shutdown();
        try {
            // The futures are waited on in list order. The first failure seen stops the remaining
            // downloads through shutdownNow(), waits until they have stopped, so that a retry
            // can't run beside them, and rethrows its cause.
            for (Future<?> fu : fs) fu.get();
        } catch (ExecutionException ee) {
            ex.shutdownNow();
            ex.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            Throwable c = ee.getCause();
            // A cause that is not an Exception, such as an Error, is wrapped so that run() can
            // keep its throws clause.
            throw (c instanceof Exception) ? (Exception) c : new Exception(c);
        }
        // 받은 파일을 색인에 기록(다음 실행 때 다시 해시하지 않도록)
        for (JSONObject f : need) {
            File local = new File(root, f.getString("p"));
            idx.put(f.getString("p"), new JSONArray().put(local.length()).put(local.lastModified()).put(f.getString("h")));
        }
        saveIndex(idx);
        setStatus(String.format("업데이트 완료 (%d개)", need.size()));
        return true;
    }

    // 이어받기용 해시 — 이미 받은 조각을 처음부터 해시에 넣는다.
    private static void hashPrefix(File f, MessageDigest md, byte[] buf) throws Exception {
        try (InputStream in = new FileInputStream(f)) {
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
    }

    // 한 파일을 내려받아 검증한 뒤 제자리에 놓는다(조각 파일 .raondl → 검증 통과 시 rename).
    private void download(List<String> bases, JSONObject f) throws Exception {
        String rel = f.getString("p");
        long size = f.getLong("s");
        String sha = f.getString("h");
        File dst = new File(root, rel);
        File tmp = new File(root, partName(rel, sha)); // 받는 중 전용 이름
        File parent = dst.getParentFile();
        if (parent != null) parent.mkdirs();

        Exception last = null;
        // Each download call gets its own buffer, since up to WORKERS calls run at once.
        byte[] buf = new byte[1 << 20]; // 1MB 읽기 버퍼
        long counted = 0; // 이 조각 중 진행 누적에 넣어 둔 만큼(이어받기 계산용)
        for (int attempt = 0; attempt < 3; attempt++) {
            for (String b : bases) {
                HttpURLConnection c = null;
                try {
                    long have = tmp.exists() ? tmp.length() : 0;
                    // A part larger than the manifest size can never verify, so it is discarded
                    // instead of being resumed.
                    if (have > size) { tmp.delete(); have = 0; } // 정답 목록보다 커졌다 = 쓰레기
                    // 이어받을 조각만큼을 진행 누적에 반영한다(이전 시도에서 넣어 둔 양은 뺀다).
                    done.addAndGet(have - counted);
                    counted = have;
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    if (have > 0) { // 받다 만 조각의 해시를 먼저 만든다(이어받기)
                        Log.i(TAG, "resume " + rel + " from " + have + "/" + size);
                        hashPrefix(tmp, md, buf);
                    }
                    // When the part file already holds the full size, no request is made. The hash
                    // built from the prefix alone is then checked below.
                    if (have < size) { // 조각을 이미 다 받았으면 바로 검증으로 넘어간다
                    c = open(b + "/" + enc(rel), have);
                    boolean append;
                    // open() accepts either 200 or 206 when have > 0. A 200 means the body starts
                    // at byte 0, so the prefix hash and progress are dropped and the file is
                    // overwritten rather than appended to.
                    if (have > 0 && c.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                        // 서버가 Range 를 무시했다 — 처음부터 다시 받는다
                        md = MessageDigest.getInstance("SHA-256");
                        done.addAndGet(-counted);
                        counted = 0;
                        append = false;
                    } else append = have > 0;
                    try (InputStream in = c.getInputStream();
                         OutputStream o = new FileOutputStream(tmp, append)) {
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            // shutdownNow() 으로 취소됐으면 더 쓰지 않고 멈춘다(받은 조각은 보존).
                            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                            o.write(buf, 0, n);
                            md.update(buf, 0, n);
                            counted += n;
                            progress(done.addAndGet(n), total.get());
                        }
                    }
                    }
                    // 크기와 SHA-256 이 모두 맞아야만 제자리에 놓는다.
                    if (tmp.length() != size || !hex(md.digest()).equals(sha)) {
                        tmp.delete(); done.addAndGet(-counted); counted = 0;
                        throw new Exception("받은 내용이 목록과 다르다");
                    }
                    if (!tmp.renameTo(dst)) throw new Exception("파일을 바꿀 수 없다: " + rel);
                    return;
                } catch (InterruptedException e) {
                    throw e;
                } catch (Exception e) {
                    last = e;
                } finally {
                    if (c != null) c.disconnect();
                }
            }
            // The pause grows with each round: 2s, 4s, then 6s. Each round tries every base in
            // order.
            Thread.sleep(2000L * (attempt + 1)); // 짧은 쉼 뒤 다시 시도(이미 받은 조각은 보존)
        }
        Log.w(TAG, "download failed " + rel + ": " + last);
        throw new Exception("파일을 받지 못했습니다(" + rel + ").\n인터넷 연결을 확인한 뒤 다시 시도해 주세요.");
    }
}
