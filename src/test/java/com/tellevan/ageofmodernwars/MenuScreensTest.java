/*
 * Checks every main-menu and docs-menu button by running StartCommand over a scripted walk and
 * reading its printed output. The step commands of WALK are written to a temporary file, whose
 * path is passed in the "steps" system property. Standard output is captured while the command
 * runs, then split into one block per step. Each block must begin with its step. It must also
 * contain the expected text: only in the activity line when that text ends with a space, otherwise
 * anywhere in the block.
 */
package com.tellevan.ageofmodernwars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.tellevan.strategylibrary.PostedSpinnerSelection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

/** A new user tries every button of the main menu and of the docs menu with the start command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PostedSpinnerSelection.class)
public class MenuScreensTest {
	/** Each step and what the screen shows after it. */
	static final String[][] WALK = {
			{"click btAccount", "AccountActivity "}, {"back", "MainMenu "},
			{"click btUpgrades", "ShopActivity "}, {"back", "MainMenu "},
			{"click btGemSources", "gems.GemSources "}, {"click btPromote", "gems.Promote "}, {"back", "btInvites"},
			{"click btDonate", "gems.Donate "}, {"back", "btInvites"},
			{"click btInvites", "InviteListActivity "}, {"click OK", "InviteListActivity "}, {"back", "btInvites"}, {"back", "MainMenu "},
			{"click btPlay", "btRunning"},
			{"click btRunning", "RunningGamesActivity "}, {"click btCreateFixGame", "PredefMapsActivity "},
			{"click Lake", "GameSetupActivity "}, {"back", "PredefMapsActivity "}, {"back", "RunningGamesActivity "}, {"back", "MainMenu "},
			{"click btMulti", "not logged in"}, {"click OK", "MainMenu "},
			{"click btCampaign", "CampaignSub "}, {"click btCampaignScenarios", "PredefMapsActivity "}, {"back", "CampaignSub "}, {"back", "MainMenu "},
			{"click btCampaignTutorial", "PredefMapsActivity "}, {"back", "MainMenu "}, {"back", "btDocs"},
			{"click btDocs", "DocsSub "}, {"click btHelp", "btHelpUnits"}, {"click btHelpUnits", "dialog"}, {"back", "btHelpMain"}, {"back", "btLeaderboards"},
			{"click btLeaderboards", "btFame"}, {"back", "btAchievements"},
			{"click btAchievements", "AchievementsActivity "}, {"back", "DocsSub "},
			{"click btFriends", "FriendsListActivity "}, {"click OK", "btAsk"}, {"back", "DocsSub "},
			{"click btSettings", "SettingsActivity "}, {"back", "DocsSub "},
			{"click btCosmetics", "btCosmeticsUnits"}, {"back", "btMapEdit"},
			{"click btMapEdit", "Log in"}, {"click OK", "btVersion"},
			{"click btVersion", "dialog"}, {"back", "DocsSub "}, {"back", "MainMenu "},
			{"click btAccount", "AccountActivity "}, {"type edAccountName bob", "\"bob\""}, {"type edAccountPassword secret1", "AccountActivity "},
			{"click btAccountRegister", "bob (#"}, {"back", "MainMenu "},
			{"click btPlay", "btMulti"}, {"click btMulti", "Do not ask again"}, {"click btCancel", "btJoinAGame"},
			{"click btJoinAGame", "NetworkGamesSelector "}, {"back", "RunningGamesActivity "}, {"back", "MainMenu "}, {"back", "btDocs"},
			{"click btDocs", "DocsSub "}, {"click btMapEdit", "RunningGamesActivity "},
	};

	@Test
	public void everyMenuButtonOpensItsScreen() throws Exception {
		// Only each step's command (column 0) is written, one per line, in WALK's order.
		File steps = File.createTempFile("steps", ".txt");
		StringBuilder s = new StringBuilder();
		for (String[] step : WALK) s.append(step[0]).append('\n');
		Files.write(steps.toPath(), s.toString().getBytes());
		System.setProperty("steps", steps.getPath());
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// StartCommand keeps System.out in a field when it is constructed, so the redirect must
		// happen before new StartCommand() below. The finally block restores the real stdout even
		// if the run throws.
		System.setOut(new PrintStream(buf, true));
		try {
			new StartCommand().run();
		} finally {
			System.setOut(stdout);
		}
		String out = buf.toString();
		// StartCommand prints a line starting with "!! " for each step that threw, and the whole
		// output becomes the failure message.
		assertFalse(out, out.contains("\n!! "));
		// Text before "== start" is dropped. Splitting on "\n== " gives the start block plus one
		// block per step, so block i+1 belongs to WALK[i].
		String[] blocks = out.substring(out.indexOf("== start")).split("\n== ");
		assertEquals(WALK.length + 1, blocks.length);
		for (int i = 0; i < WALK.length; i++) {
			// The activity line runs from "activity: " to "(back stack", so it holds the top
			// activity's full class name followed by spaces.
			String b = blocks[i + 1], activity = b.substring(b.indexOf("activity: "), b.indexOf("(back stack"));
			// An expected value such as "MainMenu " with its trailing space must match the end of
			// the class name. One such as "btRunning" or "dialog" may match any printed view or
			// dialog line of the block.
			assertTrue("step " + i + ": " + b, b.startsWith(WALK[i][0]) && (WALK[i][1].endsWith(" ") ? activity : b).contains(WALK[i][1]));
		}
	}
}
