package com.tellevan.strategylibrary.ai.difficulty;

import com.tellevan.strategylibrary.Defines;

import java.util.ArrayList;

/**
 * One AI difficulty: the controller type it belongs to and the abilities it grants.
 */
public class AiDifficulty {

	/** What a difficulty may do (techs, upgrade units) or must do (silly movement). */
	public enum EAblility {AI_SILLY_MOVEMENT, GRANT_THE_ALL_TECHS, PROP_CHG_TECHS, UPGRADE_TECHS, USE_UPGRADE_UNITS}

	public Defines.EController controller;
	public ArrayList<EAblility> abilities;

	public AiDifficulty(Defines.EController controller, ArrayList<EAblility> abilities) {
		this.controller = controller;
		this.abilities = abilities;
	}

	public boolean hasAbility(EAblility ability) {
		return abilities != null && abilities.contains(ability);
	}
}
