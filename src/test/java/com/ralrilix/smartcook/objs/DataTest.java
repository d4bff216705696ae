/*
 * Robolectric tests for the data layer against the stub host. They cover CryptoHelper's key and IV
 * taken from the app certificate's SHA-1, the keyword, favourite and online-store DAOs over
 * SQLite, the store refresh service when no server answers, DurationParser, and how
 * RecipeListAdapter picks a channel label. Expected values that the app keeps encrypted are
 * decrypted through the same resources at run time.
 */
package com.ralrilix.smartcook.objs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrilix.smartcook.MainActivity;
import com.ralrilix.smartcook.R;
import com.ralrilix.smartcook.adapters.RecipeListAdapter;
import com.ralrilix.smartcook.services.UpdateOnlineStoreService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stubhost.Host;
import stubhost.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.start(app);
    }

    /**
     * Decrypts a string resource the way the app does, so expected tokens come from the app's own
     * data.
     */
    private String token(int id) {
        return CryptoHelper.decryptString(app.getString(id));
    }

    @Test
    public void keyAndIvAreCutFromTheCertificateHashAndDecryptFallsBackToItsInput() throws Exception {
        // CryptoHelper is built first; the assertions below read CertHashHelper's static hashes
        // only after this.
        new CryptoHelper(app);
        byte[] der = Files.readAllBytes(new File(StubServer.dir(), "data/app-cert.der").toPath());
        StringBuilder hex = new StringBuilder();
        // SHA-1 gives 20 bytes, which become 40 upper-case hex characters at two per byte.
        for (byte b : MessageDigest.getInstance("SHA1").digest(der)) {
            hex.append(String.format("%02X", b));
        }
        // shortHashA is characters 5 to 20 (16 characters) and shortHashB is characters 0 to 31
        // (32 characters).
        assertEquals(hex.substring(5, 21), CertHashHelper.shortHashA);
        assertEquals(hex.substring(0, 32), CertHashHelper.shortHashB);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key is 32 ASCII bytes, which makes it AES-256, and the IV is 16 bytes, one AES
        // block. The test encrypts with the same derivation and expects decryptString to
        // round-trip it.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex.substring(0, 32).getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(hex.substring(5, 21).getBytes(StandardCharsets.UTF_8)));
        String sample = Base64.encodeToString(cipher.doFinal("番茄炒蛋".getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
        assertEquals("番茄炒蛋", CryptoHelper.decryptString(sample));
        // "abcd1234" is valid Base64 but decodes to 6 bytes, not a whole cipher block, and "not
        // base64!" does not decode at all. In both cases the input comes back unchanged.
        assertEquals("abcd1234", CryptoHelper.decrypt("abcd1234"));
        assertEquals("not base64!", CryptoHelper.decrypt("not base64!"));
    }

    @Test
    public void keywordsAndAnswersAreLookedUpByUseId() {
        SQLiteDatabase db = SmartCookDatabaseHelper.getDatabase(app);
        // Both rows share useid 7. The lookups must return the first row inserted, an unknown
        // useid gives "", and count sees both rows.
        db.execSQL("INSERT INTO sckeywords_lists (useid, keywords, qacontent) VALUES (?, ?, ?)", new Object[]{"7", "湯圓", "煮十分鐘"});
        db.execSQL("INSERT INTO sckeywords_lists (useid, keywords, qacontent) VALUES (?, ?, ?)", new Object[]{"7", "粽子", "蒸一小時"});
        KeywordsDao dao = new KeywordsDao(app);
        assertEquals("湯圓", dao.getKeywords("7"));
        assertEquals("煮十分鐘", dao.getQaContent("7"));
        assertEquals("", dao.getKeywords("8"));
        assertEquals(2, dao.count());
    }

    @Test
    public void loveSearchIsNewestFirstAndUpdateAndDeleteActOnlyOnAnExistingPid() {
        LoveDao dao = new LoveDao(app);
        // insert returns the stored item, and its pid is used below for update and delete.
        LoveItem old = dao.insert(new LoveItem(0L, "紅燒肉", "v1", 100));
        dao.insert(new LoveItem(0L, "紅燒魚", "v2", 200));
        dao.insert(new LoveItem(0L, "湯圓", "v3", 300));
        // Both "紅燒" rows match as substrings, and the later insert comes first. An empty query
        // matches all three rows.
        List<LoveItem> found = dao.searchByContent("紅燒");
        assertEquals("紅燒魚", found.get(0).getContent());
        assertEquals(2, found.size());
        assertEquals(3, dao.searchByContent("").size());

        old.setContent("紅燒牛肉");
        assertTrue(dao.update(old));
        assertEquals(old.getPid(), dao.searchByContent("牛肉").get(0).getPid());
        // Pid 99 does not exist, so update and delete report false rather than failing.
        assertFalse(dao.update(new LoveItem(99L, "x", "y", 1)));
        assertFalse(dao.deleteByPid(99L));
        assertTrue(dao.deleteByPid(old.getPid()));
        assertEquals(2, dao.count());
    }

    /**
     * Builds a store row named keyword + "店", with link as the single link and link + "/all" as
     * the many link. The other fields are fixed.
     */
    private static OnlineStoreItem store(String keyword, String link) {
        return new OnlineStoreItem(0L, "c", "1", keyword + "店", keyword, "1", link, link + "/all", "活動", "A1", "");
    }

    @Test
    public void storeLinksAreFoundByWholeKeywordAndRowsByPidRenumberedAfterDeleteAll() {
        OnlineStoreDao dao = new OnlineStoreDao(app);
        dao.insert(store("湯圓", "https://shop.example/a"));
        dao.insert(store("粽子", "https://shop.example/b"));
        assertEquals("https://shop.example/b", dao.getStoreOneLinkByKeywords("粽子"));
        // Only the whole keyword matches, so a one-character prefix gives "".
        assertEquals("", dao.getStoreOneLinkByKeywords("粽"));
        // Rows are fetched by pid as a string. The second insert is pid 2, and pid 3 does not
        // exist.
        assertEquals("粽子店", dao.getMenuName("2"));
        assertEquals("", dao.getMenuName("3"));
        // After deleteAll, the next insert is found under pid 1 again, so ids restart from 1.
        assertTrue(dao.deleteAll());
        dao.insert(store("蘿蔔糕", "https://shop.example/c"));
        assertEquals("蘿蔔糕", dao.getSearchKeyWords("1"));
        assertEquals("https://shop.example/c/all", dao.getStoreManyLink("1"));
        assertEquals(1, dao.count());
    }

    @Test
    public void storeRefreshWithNoReachableServerRetriesThenStopsAndKeepsTheRows() throws Exception {
        new OnlineStoreDao(app).insert(store("湯圓", "https://shop.example/a"));
        // The refresh runs with no server answering it. The test waits until the service stops
        // itself, requires at least 4000 ms to have passed, and checks that the existing row
        // survives.
        UpdateOnlineStoreService service = Robolectric.buildService(UpdateOnlineStoreService.class).create().get();
        long start = System.currentTimeMillis();
        assertTrue(Host.runUntil(() -> shadowOf(service).isStoppedBySelf()));
        assertTrue("retried about 1 s apart", System.currentTimeMillis() - start >= 4000);
        assertEquals(1, new OnlineStoreDao(app).count());
    }

    @Test
    public void durationIsReadInMinutesAndSecondsAsTotalSeconds() {
        DurationParser parser = new DurationParser(app);
        // sourceText is static and read by parseDuration. "2 分 30 秒" gives 2 × 60 + 30 = 150,
        // spacing does not matter ("45秒" gives 45), and text with no number fails.
        DurationParser.sourceText = "計時 2 分 30 秒";
        assertTrue(parser.parseDuration());
        assertEquals(150, parser.getTotalSeconds());
        DurationParser.sourceText = "計時45秒";
        assertTrue(parser.parseDuration());
        assertEquals(45, parser.getTotalSeconds());
        DurationParser.sourceText = "計時 一下";
        assertFalse(parser.parseDuration());
    }

    @Test
    public void channelLabelTakesTheFirstMatchingKeyInOrder() {
        // Cleared before MainActivity is built, so no channel from an earlier test leaks into its
        // setup.
        MainActivity.currentChannelId = null;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<LoveItem> items = new ArrayList<>();
        // Row 1 holds both the MaH and MaG tokens and shows MaG. Row 2 holds FfH and MaJ and shows
        // MaJ.
        items.add(new LoveItem(1, "a", "x" + token(R.string.strCookMaH) + token(R.string.strCookMaG), 1));
        items.add(new LoveItem(2, "b", "x" + token(R.string.strCookFfH) + token(R.string.strCookMaJ), 1));
        // Row 3 holds only FfH and gets the plain strCookMA resource. Row 4 matches MaF but shows
        // MaK. Row 5's URL is upper-cased and still shows strCookMaLa.
        items.add(new LoveItem(3, "c", token(R.string.strCookFfH), 1));
        items.add(new LoveItem(4, "d", token(R.string.strCookMaF) + "x", 1));
        items.add(new LoveItem(5, "e", token(R.string.strCookMaLa).toUpperCase(), 1));
        RecipeListAdapter adapter = new RecipeListAdapter(activity, R.layout.item_love_list, items);
        String[] expected = {token(R.string.strCookMaG), token(R.string.strCookMaJ), app.getString(R.string.strCookMA),
                token(R.string.strCookMaK), token(R.string.strCookMaLa)};
        for (int i = 0; i < expected.length; i++) {
            // A null convertView makes the adapter inflate a fresh row for each position.
            View row = adapter.getView(i, null, new FrameLayout(activity));
            assertEquals(expected[i], ((TextView) row.findViewById(R.id.tvLoveListChannel)).getText().toString());
        }
    }
}
