/*
 * Holds a gem amount tallied against one spending target, and add keeps accumulating further
 * spending into it.
 */
package com.tellevan.strategylibrary.account.shop;

public class GemSpend {
	public float gems;
	public EGemSpendTargets spendTarget;

	public enum EGemSpendTargets {
		BET, SHOP, COSMUNIT, COSMWALL, COSMMUS, COSMOTH, MARKETMAP
	}

	public GemSpend(EGemSpendTargets spendTarget, float gems) {
		this.spendTarget = spendTarget;
		this.gems = gems;
	}

	public void add(float gemsToAdd) {
		this.gems += gemsToAdd;
	}
}
