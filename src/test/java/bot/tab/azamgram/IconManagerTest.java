/*
 * Tests IconManager's launcher-icon aliases. index() maps keys, component names, names and logo
 * numbers to an alias index. request() stores the pick and queues a change, and applyPending() and
 * apply() enable one alias and disable the rest. heal() repairs states where no alias or several
 * aliases are enabled. The set helper flips one alias's enabled state directly, to build those
 * states.
 */
package bot.tab.azamgram;

import static bot.tab.azamgram.Host.app;
import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Launcher-icon switching: names, queuing, applying and healing. */
@RunWith(RobolectricTestRunner.class)
public class IconManagerTest {

    static void set(int idx, int state) {
        // Changes the component state directly, without going through IconManager. Flag 0 lets the
        // package manager apply its default behaviour.
        app().getPackageManager().setComponentEnabledSetting(IconManager.cn(app(), idx), state, 0);
    }

    @Test
    public void indexTakesKeysComponentsNamesAndLogoNumbers() {
        assertEquals(0, IconManager.index("classic"));
        assertEquals(2, IconManager.index("gold"));
        // Only exact names match: royal GOLD gives 0, not gold's 2.
        assertEquals(0, IconManager.index("royal GOLD"));
        // Case, an Icon prefix, the package or a leading dot, and surrounding spaces are all
        // accepted.
        assertEquals(3, IconManager.index("IconDark"));
        assertEquals(4, IconManager.index("bot.tab.azamgram.IconNeon"));
        assertEquals(5, IconManager.index(".IconPink"));
        assertEquals(6, IconManager.index(" Frost "));
        // Logo numbers count from 1, with or without the logo prefix: logo3 is index 2 and 9 is
        // index 8. 10 and a bare logo are out of range and give -1, as null does.
        assertEquals(2, IconManager.index("logo3"));
        assertEquals(8, IconManager.index("9"));
        assertEquals(-1, IconManager.index("10"));
        assertEquals(-1, IconManager.index("logo"));
        assertEquals(-1, IconManager.index(null));
    }

    @Test
    public void requestQueuesAChangeAndStoresTheCurrentOne() {
        // An unknown name is refused and nothing is stored.
        assertFalse(IconManager.request(app(), "unknown"));
        assertTrue(IconManager.request(app(), "classic"));
        // Asking for the alias that is already shown stores it as current but queues nothing.
        assertNull("no change queued", IconManager.pending(app()));
        assertEquals("classic", IconManager.prefs(app()).getString("icon", null));
        assertTrue(IconManager.request(app(), "Neon"));
        // The queued name is lower-case: Neon is stored as neon.
        assertEquals("neon", IconManager.pending(app()));
        // The enabled alias does not change until applyPending runs.
        assertEquals(List.of(0), IconManager.enabledList(app()));
        IconManager.applyPending(app());
        assertEquals(List.of(4), IconManager.enabledList(app()));
        assertNull(IconManager.pending(app()));
    }

    @Test
    public void applyLeavesExactlyOneAlias() throws Exception {
        set(3, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        // Aliases 0 and 3 are enabled beforehand; after apply(6) only 6 is.
        assertTrue(IconManager.apply(app(), 6));
        assertEquals(List.of(6), IconManager.enabledList(app()));
        assertEquals("blue", IconManager.current(app()));
        // An index past the last alias, such as 42, falls back to alias 0 and still reports
        // success.
        assertTrue("out of range is the default", IconManager.apply(app(), 42));
        assertEquals(List.of(0), IconManager.enabledList(app()));
        JSONObject list = new JSONObject(IconManager.listJson(app()));
        assertEquals("classic", list.getString("current"));
        // Nine icons, each with a logo number one above its index, so entry 8 has logo 9.
        assertEquals(9, list.getJSONArray("icons").length());
        assertEquals(9, list.getJSONArray("icons").getJSONObject(8).getInt("logo"));
    }

    @Test
    public void healKeepsOneAliasPreferringThePendingThenTheStoredPick() {
        set(3, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        set(7, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        IconManager.prefs(app()).edit().putString("icon", "retro").commit();
        // With aliases 0, 3 and 7 enabled and retro stored as the pick, heal keeps only 7.
        IconManager.heal(app());
        assertEquals(List.of(7), IconManager.enabledList(app()));

        set(3, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        IconManager.prefs(app()).edit().remove("icon").commit();
        set(0, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        set(7, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        // With no stored pick and aliases 0 and 3 enabled, the non-default alias 3 is kept.
        IconManager.heal(app());
        assertEquals("a non-default one wins", List.of(3), IconManager.enabledList(app()));

        set(3, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        // With no alias enabled, heal turns the default alias 0 back on.
        IconManager.heal(app());
        assertEquals("never without an icon", List.of(0), IconManager.enabledList(app()));

        IconManager.request(app(), "sapphire");
        // On boot the receiver applies the queued pick, sapphire at index 8, and stores it as the
        // current icon.
        new IconHealReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(List.of(8), IconManager.enabledList(app()));
        assertEquals("sapphire", IconManager.prefs(app()).getString("icon", null));
    }
}
