/*
 * Renders a player's game statistics page as HTML from an asset template. getPlayerStatsHtml reads
 * the template and fills it with the invented technologies, factory, mega and population counts
 * shown as current/maximum, and an XP text block, then renders it. If the template can't be read,
 * a placeholder string is returned instead of HTML, and a failure while filling or rendering
 * returns null.
 */
package com.tellevan.strategylibrary.docs;

import android.util.Log;

import com.library.HTML.Template;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.account.xp.XpHandler;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileManager;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class TemplateGameStats {
    static private void appendAlreadyInventedTechs(Player player, Template t) {
        // Without a tech list the l_techs parameter is never set.
        if (player.techs == null)
            return;

        Unit testerUnit;
        String basePath = Defines.basePath;
        Vector allTechVector = new Vector();

        // Each tech id the player holds becomes one row with image path, name, id and description,
        // in the order of player.techs.
        for (int tech : player.techs) {
            testerUnit = UnitSamples.getSample(tech);

            Hashtable techData = new Hashtable();
            techData.put("lv_tech_img", basePath + Ui.getImgName(testerUnit));
            techData.put("lv_tech_name", testerUnit.name());
            techData.put("lv_tech_id", String.valueOf(tech));
            // The localized no-description label is passed as the fallback argument for the
            // description lookup.
            techData.put("lv_tech_desc", Tools.getTextFromStringID(Unit.getDescriptiveTextFormat(testerUnit.unitTypeName),
                    Lang.getString(R.string.label_tab_tech_no_descr)));

            allTechVector.addElement(techData);
        }

        t.setParam("l_techs", allTechVector);
    }

    static private void appendUnitCounts(Player player, Template t) {
        // Each row pairs a localized label with a "have/limit" string, e.g. 3 factories of 5
        // buildable give "3/5".
        Player.BuildingsStats bs = player.countBuildings(0);
        int currentlyMax = player.getUnitCountForPopLimit(player.map);
        t.setParam("v_player_name", player.name);
        Vector userVector = new Vector();

        Hashtable delivery1 = new Hashtable();
        delivery1.put("lv_summed", Lang.getString(R.string.label_tab_factories));
        delivery1.put("lv_sum", bs.factories +"/"+bs.totalBuildableFactories);
        userVector.addElement(delivery1);

        Hashtable delivery2 = new Hashtable();
        delivery2.put("lv_summed", Lang.getString(R.string.label_tab_mega));
        delivery2.put("lv_sum", bs.megas +"/"+bs.totalBuildableMegas);
        userVector.addElement(delivery2);

        Hashtable delivery3 = new Hashtable();
        delivery3.put("lv_summed", Lang.getString(R.string.label_tab_pop));
        // The population row sets the player's unit count under the pop limit against the game's
        // maxPop.
        delivery3.put("lv_sum", currentlyMax+"/"+player.map.game.maxPop);
        userVector.addElement(delivery3);

        t.setParam("l_sums", userVector);
    }

    static public String getPlayerStatsHtml(Player player) {
        String output;
        // Returned as-is when the asset can't be read, so callers get this text rather than null
        // in that case.
        String sampleHtml = "file notfound:" + Defines.TEMPLATE_GAME_STAT_FILENAME;

        try {
            sampleHtml = FileManager.readAssetTextFile(ZTSApplication.getContext(), Defines.TEMPLATE_GAME_STAT_FILENAME);
        } catch (Exception cause) {
            Log.e("readAssetTextFile", "filenotfound:" + Defines.TEMPLATE_GAME_STAT_FILENAME + Log.getStackTraceString(cause));
            return sampleHtml;
        }
        try {
            Template t = new Template(new String[]{"filecontent", sampleHtml});
            appendAlreadyInventedTechs(player, t);
            appendUnitCounts(player, t);
            t.setParam("txt_debug", XpHandler.getXPText("XP stats<br>", player, false, true, true));
            output = t.output();

        } catch (IllegalStateException | IOException exp) {
            return null;
        }

        return output;
    }

}
