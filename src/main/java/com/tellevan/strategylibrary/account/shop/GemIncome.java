package com.tellevan.strategylibrary.account.shop;

/**
 * Gems received from one source, summed in the account data (the income side of GemSpend).
 */
public class GemIncome {
	public float gems;
	public EGemSources source;

	public enum EGemSources {
		DAILY, DEVGIFT, FB, FRIEND, PROMO, RATE, VID, DONATE, MYAPPS
	}

	public GemIncome(EGemSources source, float gems) {
		this.source = source;
		this.gems = gems;
	}

	public void add(float gemsToAdd) {
		this.gems += gemsToAdd;
	}
}
