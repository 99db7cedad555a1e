package com.tellevan.strategylibrary;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the library asks of the game's own unit set (com.tellevan.ageofmodernwars.Units, kept in
 * Game.units): unit and tech lists, army ratios, tech checks and per-unit finishing.
 */
public interface IUnits {
	void finalizeArrays();

	int[] getAllUnitTypes();

	HashMap<String, Integer> getArrTMXPropertyUnitTypeRelation();

	int[] getBuildOrderNotListeds();

	int[] getBuildOrderTechs();

	int[] getBuildOrderUnits();

	int getHealthyArmyRatioMaxValue(Unit.EUnitArmyType armyType);

	int getHealthyArmyRatioMinValue(Unit.EUnitArmyType armyType);

	float getMaxUnitValue();

	int getNoUnitTypeID();

	String getTypeText(int unitType);

	boolean hasTechBoneSight(Player player);

	boolean hasTechLoyalty(Player player);

	boolean hasTechNatureCall(Player player);

	ArrayList<Integer> hasTechPropertyChange(Player player);

	boolean hasTechSeeAllyLOS(Player player);

	boolean hasTechStealing(Player player);

	boolean hasTechStealingDefense(Player player);

	void initUnitProperties(Unit unit);

	boolean isTechSeeAllyLOS(int tech);

	void setContext(Context context);

	void setContextIfNull(Context context);
}
