/*
 * Collects one player's statistics for a single map and turns them into an experience score.
 * loadMapAndPlayerData must run first: it snapshots map size, star-turn limits, both teams'
 * starting cost and XP and the player's own, then sets the flag that getXpFinal and needsXpCollect
 * check. During play, thingProduced, unitDestroyed and playerTakesTurnNow add up counts and unit
 * costs. getXpFinal sums a training part, a kill part and a turn part, each scaled by modifiers
 * built from the team snapshots.
 */
package com.tellevan.strategylibrary.account.xp;

import android.util.Log;

import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.map.MapIdent;

import java.util.ArrayList;

public class XpPlayerMapData {

	/**
	 * Rows times columns of the world map, compared against 450 in getModTiles.
	 */
	float nrMapTiles;
	/**
	 * Zero when the game has no MapIdent; any positive value makes isCampaignMap true and selects
	 * the star-based branches of getXpTurns and modAntiShortMaps.
	 */
	float nrTurnsFor3Star;
	float nrTurnsFor2Star;

	XpTeamData allies;
	XpTeamData enemies;

	float startingCostPlayer;
	/**
	 * An Integer so it can be null, in which case getStartingNrUnitsOfPlayer estimates the count
	 * from startingCostPlayer.
	 */
	Integer startingNrOfUnitsPlayer;
	float xpPlayer;

	/**
	 * Once true, needsXpCollect returns false.
	 */
	public boolean xpAlreadyCollected = false;

	boolean isNetworkGame;

	float costUnitsDestroyed = 0;
	public int numberOfUnitsDestroyed  = 0;

	float costUnitsProduced = 0;
	public int numberOfUnitsProduced = 0;

	/**
	 * Raised by playerTakesTurnNow; formulas use it plus one via getTurnsTakenToCalcWith, so a
	 * game with zero turns still divides by 1.
	 */
	public float turnsTaken = 0;

	boolean isLose = false;

	public XpPlayerMapData(){}

	/**
	 * Returns 0 before loadMapAndPlayerData has run, and a negative sum is raised to 0.
	 */
	public double getXpFinal() {
		if(!isInitialized())
			return 0;
		double res = 0;
		res += getXPTrainPart()+getXPKillsPart()+getXPTurnsPart();
		if(res<0)
			res=0;
		return res;
	}

	private double getXpProduced() {
		double res=0;
		final double kszor = 5f;
		// Cube root of the total produced cost, times 5; a cost of 125 gives about 5*5 = 25.
		res = Math.pow(costUnitsProduced,0.333334f)*kszor;
		return res;
	}

	public double getXPTrainPart() {
	    final double kszor2=2;
	    // Grows when enemies started with more than the player's side (getModUnits) and shrinks on
	    // larger maps, since getModTiles is the divisor.
	    return kszor2* getModUnits()*getXpProduced()/ getModTiles();
    }

	public double getXpUnitsKilled() {
		double res=0;
		final double kszor1 = 3f;
		final double kszorNelkuli2 = 5f;
		// Destroyed cost as a share of everything the player fielded, produced plus starting cost;
		// destroyed 27, produced 0 and starting 27 give 1.
		double destroyedCostRatio = costUnitsDestroyed/(costUnitsProduced+startingCostPlayer);
		// Continuing that example, 27^(2/3)*3 = 27 plus 1^(1/3)*5 = 5, about 32 in total.
		res = Math.pow(costUnitsDestroyed,0.666667f)*kszor1
			+ Math.pow(destroyedCostRatio,0.333334f)*kszorNelkuli2;
		return res;
    }

	public double getXPKillsPart() {
	    final double kszor1=2;
		return kszor1*getModXp()*getXpUnitsKilled();
    }

	public double getXPTurnsPart() {
	    final double kszor1=2;

		// A product, so any modifier near zero, such as modAntiShortMaps early in a game, holds
		// the whole turn part down.
		double res=kszor1*getModParticipants()*getModTiles()*getModUnits()*getModXp()*getXpTurns()*modAntiShortMaps();
		return res;
    }

    /**multi 3 star par full xpra*/
    public double getModMultipalyer3StarEquivalent() {
        // Used as the three-star turn count in getXpTurns when the map sets no limit.
        return 60/2d;
    }

    public double getXpTurns() {

        double res=0;
        final double kszor3Star = 50;
        final double p3Star = 0.667f;
        final double kszor2Star = 12;
        final double p2Star = 0.667f;
        final double kszorNincs = 25;
        final double pNincs= 0.667f;
        // With a limit, a win pays 50*(limit/turns)^0.667: limit 10 with 9 turns taken (10
        // counted) gives 50. A loss pays 12*(turns/limit)^0.667, which rises the longer the player
        // lasts. Without a limit, 30 is used as the limit and a loss uses 25 as its factor.
        if(nrTurnsFor3Star >0){
            if(isWon()) {
                res = kszor3Star * Math.pow( (nrTurnsFor3Star)/ (getTurnsTakenToCalcWith()), p3Star);
            }
            else{
                res = kszor2Star * Math.pow( (getTurnsTakenToCalcWith())/(nrTurnsFor3Star), p2Star);
            }
        }
        else {
            if (isWon()) {
                res = kszor3Star * Math.pow((getModMultipalyer3StarEquivalent())/getTurnsTakenToCalcWith(), p3Star);
            } else {
                res = kszorNincs * Math.pow(getTurnsTakenToCalcWith() / (getModMultipalyer3StarEquivalent()), pNincs);
            }
        }
        return res;
    }

	public boolean isCampaignMap() {
		return nrTurnsFor3Star >0;
	}

	public float getTurnsTakenToCalcWith() {
	    return turnsTaken+1;
    }

	public double getArmySizer() {
		// Units per five counted turns: 4 starting units plus 6 produced after 1 turn (2 counted)
		// give 10/10 = 1.
		double dbUnits =getStartingNrUnitsOfPlayer()+(numberOfUnitsProduced);
		return dbUnits / (getTurnsTakenToCalcWith()*5);
	}

	private double getStartingNrUnitsOfPlayer() {
		// Without a stored count, starting cost is divided by an average unit cost. That average
		// is 3, or the real produced average once more than 10 units were produced: starting cost
		// 30 with 12 units made for 60 gives 30/5 = 6.
		if(startingNrOfUnitsPlayer ==null){
			double unitIncomeEquivalent = 3;
			if(numberOfUnitsProduced >10 && costUnitsProduced>0)
			    unitIncomeEquivalent = costUnitsProduced/numberOfUnitsProduced;
			return startingCostPlayer/unitIncomeEquivalent;
		}
		else{
			return  Double.valueOf(startingNrOfUnitsPlayer);
		}
    }

	private boolean isWon() {
		return !isLose;
	}

	public void setIsLose(boolean isLose) {
		this.isLose = isLose;
	}

	public double getModParticipants() {
        // (Enemy humans+1)/ally humans times (enemy AI+1)/(ally AI+1), with the AI ratio softened
        // by power 0.6 on campaign maps. For example, 1 human each side, 2 enemy AI and 0 ally AI
        // give 2*3 = 6, or 2*3^0.6 ≈ 3.9 on a campaign map.
        if(isCampaignMap())
            return Math.pow((enemies.getNrOfHumanPlayers() +1)/ allies.getNrOfHumanPlayers(),1)*Math.pow((enemies.nrAi +1)/(allies.nrAi +1),0.6f);
        else
            return Math.pow((enemies.getNrOfHumanPlayers() +1)/ allies.getNrOfHumanPlayers(),1)*Math.pow((enemies.nrAi +1)/(allies.nrAi +1),1);

	}

    public double getModTiles() {
        final float benchMark=450;
        final double szabKiFac=0.5;
		// Square root of tiles over 450; a 30x30 map of 900 tiles gives about 1.41.
		return Math.pow(nrMapTiles/benchMark,szabKiFac);
	}

	public double getModUnits() {
		float divValuePlayer = 5;
		float divValueEnemy = 5;
		final double p = 0.3f;
		// Enemy starting cost over the player's plus the allies', each side padded by 5; enemies
		// 95, player 45 and allies 50 give 100/100 = 1, and the power 0.3 keeps the result near 1.
		double d = (enemies.startingCost+divValueEnemy)/((startingCostPlayer+divValuePlayer)+allies.startingCost);
		return Math.pow(d,p);
	}

	public double getModXp() {
	    double mult = 0.6f;
		// Average enemy XP over average ally XP to the power 0.6, then multiplied by the player's
		// XP over the mean of both team averages to the power 0.75.
		double res=  Math.pow((enemies.xpPlayersTotal/enemies.nrPlayers)/(allies.xpPlayersTotal/allies.nrPlayers),mult);
	    res *= Math.pow((xpPlayer)/((allies.xpPlayersTotal/allies.nrPlayers + enemies.xpPlayersTotal/enemies.nrPlayers)/2),0.75);
        return res;
	}

	/** Lowers the turn XP of games that ended after only a few turns */
	public double modAntiShortMaps(){
        if(isCampaignMap()){
            // Rises with counted turns and stops at 1. On campaign maps (t+0.09)^1.5/100 reaches 1
            // near 21.5 turns; elsewhere t^2*0.0011 reaches it near 30, and 10 counted turns give
            // 0.11.
            return Math.min(Math.pow(getTurnsTakenToCalcWith()+0.09,1.5)*0.01f,1);
        }
        return Math.min(Math.pow(getTurnsTakenToCalcWith(),2)*0.0011f,1);

	}

	public boolean needsXpCollect(Game Game) {
		// No collection for map-design runs, before initialization, or when every player on both
		// teams is AI-controlled.
		if(Game.isMapDesignRunnedMap())
			return false;
		if(!isInitialized())
			return false;
		if(enemies.nrPlayers+allies.nrPlayers==enemies.nrAi +allies.nrAi)
			return false;
		return !this.xpAlreadyCollected;
	}
	public boolean isInitialized() {
		return isInitialized;
	}
	/**
	 * Set only at the end of loadMapAndPlayerData, after every snapshot field is filled.
	 */
	private boolean isInitialized=false;

	public void loadMapAndPlayerData(Game game, Player player) {
		if(game == null || game.mWorldMap == null)
			throw new RuntimeException("Wrong call on loadMapAndPlayerData, no game or worldmap");

		nrMapTiles = game.mWorldMap.mapSizeRows*game.mWorldMap.mapSizeColumns;


		MapIdent mapIdent= game.getMapIdent();

		// A null MapIdent leaves both limits at 0, so the map is not treated as a campaign map.
		nrTurnsFor3Star = mapIdent==null?0:mapIdent.maxTurnsFor3Star;
		nrTurnsFor2Star =  mapIdent==null?0:mapIdent.maxTurnsFor2Star;


		Log.e("COSTCALC","ALLIES:");
		allies = getXpTeamData(player.getAllies(true));
		Log.e("COSTCALC","ENEMY:");
		enemies = getXpTeamData(player.getEnemies());
		Log.e("COSTCALC","OWNER:");
		startingCostPlayer = player.getOwnedThingsCost();
		startingNrOfUnitsPlayer = player.getOwnedUnitsCount();

		xpPlayer = player.getXp();

		isNetworkGame = game.isNetworkGame;
		isInitialized=true;
	}

	/**
	 * Counts the AI players and sums starting cost and XP over the given players; an empty list
	 * gives all zeros.
	 */
	public XpTeamData getXpTeamData(ArrayList<Player> teamPlayers) {
		XpTeamData res = new XpTeamData();
		res.nrPlayers = teamPlayers.size();
		res.nrAi = 0;
		res.startingCost = 0;
		res.xpPlayersTotal = 0;
		for(Player p: teamPlayers) {
		    if(p.isAiControlled())
		        res.nrAi++;

			res.startingCost += p.getOwnedThingsCost();
			res.xpPlayersTotal += p.getXp();
		}
		return res;
	}

    public void thingProduced(int sample){
        // Cost is the costTurn of the unit sample looked up by its id.
        costUnitsProduced +=UnitSamples.getSample(sample).costTurn;
        numberOfUnitsProduced++;
    }

	public void unitDestroyed(int sample) {
		costUnitsDestroyed+=UnitSamples.getSample(sample).costTurn;
		numberOfUnitsDestroyed++;
	}

	public void playerTakesTurnNow() {
		turnsTaken ++;
	}

	public class XpTeamData{
		/**
		 * Floats, so the ratios in getModParticipants and getModXp divide without integer
		 * truncation.
		 */
		public float nrPlayers;
		public float nrAi;

		public float getNrOfHumanPlayers(){return nrPlayers-nrAi;}

		public float startingCost;
		public float xpPlayersTotal;
	}
}
