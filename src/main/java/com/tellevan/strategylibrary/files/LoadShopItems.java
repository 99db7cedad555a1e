/*
 * Reads the shop config asset into loadedShopConfigJson and turns it into shop columns and items,
 * then links items with unit types. loadShopConfig must run first. It creates a ShopItemList for
 * each new columnNr, placed a to d on pages of four, pads the last page with empty columns and
 * then builds a ShopItem for every config entry. fillUnitShopitemReferences reads the same stored
 * config to fill the two relation maps in ShopItems. The two join methods walk the created lists
 * instead and connect each item's trnUnitType with the unit samples or with one given unit. Unit
 * names are resolved through Unit.translateUnit, where -1 means unknown.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.ShopItems;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.util.ArrayList;

/**	Shopitem loading from the shop config json, and linking of shopitems to the unit types they grant
 * */
public class LoadShopItems {
	
	/** Exception messages accumulate here */
    public static ThrowedExceptions throwLoadShopItemsException = new ThrowedExceptions();
    
    public class ShopConfig {
        public ShopConfigItem[] shopConfigItems;
        public ShopConfigTitle[] shopConfigTitles;
    }

    /**
     * unitTypeName and unitTypeNames both name unit types granted by the item;
     * fillUnitShopitemReferences merges the single name into the list.
     */
    public class ShopConfigItem {
        public int shopItemId;
        public int columnNr;
        public int gemCost;
        public String txtNiceNameStringID;
        public String messageTextIdent;
        public String imgName;
        public ArrayList<String> unitTypeNames;
        public boolean reSellable;
        public String unitTypeName;
        public ShopItems.ShopItem.ESpec spec;
    }
    public class ShopConfigTitle {
        public String titleID;
        public String raceIDString;
        public int pageNr;
    }
    
    /**
     * Set by loadShopConfig and read by fillUnitShopitemReferences, which therefore needs a
     * successful load first.
     */
    public static ShopConfig loadedShopConfigJson;

    public static void loadShopConfig() {
        AssetManager assetManager = ZTSApplication.getContext().getAssets();
        Gson gson = new Gson();
        ShopConfig shopconfig = null;
        String json = FileManager.readAssetTextFile(assetManager, Defines.fileShopConfig);
		if (json == null) return;

        // Unlike the map and sound loaders, a parse error here is thrown as a RuntimeException
        // rather than recorded.
        try {
            // Cleared first so that a parse failure leaves it null rather than holding an earlier
            // config.
            loadedShopConfigJson = null;
            shopconfig = loadedShopConfigJson = gson.fromJson(json, ShopConfig.class);
        } catch (Exception x) { throw  new RuntimeException("loadShopConfig Json ERROR:" + Defines.fileShopConfig + " x:" + Log.getStackTraceString(x) + ":" + json);}

        int c = 0;
        int columnNr = 0;
        for (ShopConfigItem shopConfigItem : shopconfig.shopConfigItems) {
            // Only the first entry for each columnNr creates a column; later entries with the same
            // number are skipped in this loop.
            if (shopConfigItem == null || ShopItems.isListAdded(shopConfigItem.columnNr)) continue;

            // position of the new column on its page
            if (ShopItems.getNumberOfPages() > 0) c = ShopItems.lists.size() - (int) (Math.round(Math.floor((float) ShopItems.lists.size() / 4.0f) * 4));
            else c = 0;

            // Keeps the last created column number for the padding loop below, which fills slots
            // c+1 to 3 with columnNr plus the slot. Example: last column 7 at slot 1 gives empty
            // columns 9 at slot 2 and 10 at slot 3. When no column was created, c and columnNr
            // stay 0 and slots 1 to 3 get numbers 1 to 3.
            columnNr = shopConfigItem.columnNr;
            makeColumnOnPosition(c, shopConfigItem.columnNr);
        }
        // fill the rest of the last page with empty columns
        while (++c < 4) makeColumnOnPosition(c, columnNr + c);
        //now create the items in the assembled columns
        for (ShopConfigItem shopConfigItem : loadedShopConfigJson.shopConfigItems) {
            if (shopConfigItem == null) continue;

            // The zero and false arguments are the same for every config item; after creation the
            // object is only given its texts, reSellable and spec here.
            ShopItems.ShopItem item = new ShopItems.ShopItem(shopConfigItem.shopItemId, shopConfigItem.columnNr, 0, 0, shopConfigItem.gemCost, false, 0, shopConfigItem.imgName, shopConfigItem.unitTypeName);
            // Texts are resolved from their string IDs once, at load time.
            item.txtDescriptionStringToPrint = Tools.getTextFromStringID(shopConfigItem.messageTextIdent, null );
            item.txtNiceNameStringToPrint = Tools.getTextFromStringID(shopConfigItem.txtNiceNameStringID, null);
            item.reSellable = shopConfigItem.reSellable;
            item.spec = shopConfigItem.spec;
        }
    }

    /** fill ShopItems shopUnitShopitemRelation and shopShopitemUnitRelation from json data */
    public static void fillUnitShopitemReferences() {
        // Needs the config stored by loadShopConfig. For each item it builds the list of unit type
        // ints and records the item ID under each unit in shopUnitShopitemRelation. It then stores
        // that list under the item ID in shopShopitemUnitRelation, replacing any earlier entry for
        // that ID.
        for (LoadShopItems.ShopConfigItem shopConfigItem : loadedShopConfigJson.shopConfigItems) {
            if (shopConfigItem == null) continue;

            ArrayList<Integer> shopItemRelatedUnits = new ArrayList<Integer>();

            if (!ZTSPacket.isStrEmpty(shopConfigItem.unitTypeName)) {
                if (shopConfigItem.unitTypeNames == null) shopConfigItem.unitTypeNames = new ArrayList<String>();
                // This changes the stored config, so each further call appends unitTypeName to
                // unitTypeNames again. Example: unitTypeName "X" with unitTypeNames ["Y"] becomes
                // ["Y", "X"], and both units then point to this item.
                shopConfigItem.unitTypeNames.add(shopConfigItem.unitTypeName);
            }
            if (shopConfigItem.unitTypeNames != null) {
                for (String unitTypeStr : shopConfigItem.unitTypeNames) {

                    int unitType = Unit.translateUnit(unitTypeStr);
                    // An unknown name stops the whole pass with a RuntimeException, leaving both
                    // maps partly filled.
                    if (unitType != -1) {
                        shopItemRelatedUnits.add(unitType);
                        if (!ShopItems.shopUnitShopitemRelation.containsKey(unitType)) ShopItems.shopUnitShopitemRelation.put(unitType, new ArrayList<Integer>());
                        ShopItems.shopUnitShopitemRelation.get(unitType).add(shopConfigItem.shopItemId);
                    } else throw new RuntimeException("shopitem Unit type name string not found: " + unitTypeStr + " shipid:" + shopConfigItem.shopItemId);
                }
            }
            ShopItems.shopShopitemUnitRelation.put(shopConfigItem.shopItemId, shopItemRelatedUnits);
        }
    }

    /** add a new empty shopitemlist to a specific position*/
    public static void makeColumnOnPosition(int tmpCn, int columnNr) {
        // Positions 3, 2 and 1 map to "d", "c" and "b"; every other value, including out-of-range
        // ones, maps to "a".
        String colPos;
        if (tmpCn == 3) colPos = "d";
        else if (tmpCn == 2) colPos = "c";
        else if (tmpCn == 1) colPos = "b";
        else colPos = "a";

        new ShopItems.ShopItemList(columnNr, true, colPos);
    }

    /** sets the granting shopitem of the unit if it has none yet */
    public static void loadShopConfigJoinToUnitType(Unit unit) {
        // Only a unit without grantor items is changed. Every item list is then scanned to the
        // end, so when several items name this unit type the last one found becomes the sole
        // grantor.
        if (unit.grantorShopItems == null || unit.grantorShopItems.length == 0) {
            ArrayList<ShopItems.ShopItemList> shitmp = null;
            try {
                // A failure in ShopItems.getLists is only logged, and nothing is linked.
                shitmp = ShopItems.getLists();
            }
            catch (Exception e){
                Log.e("UNIT_RUNTIME_LOAD", "Error no shopitems found - ShopItems.getLists()");
            }
            if (shitmp != null) {
                for (ShopItems.ShopItemList shopItemList : shitmp) {
                    for (ShopItems.ShopItem shopItem : shopItemList.items) {
                        if (shopItem.trnUnitType != null) {
                            int unitType = Unit.translateUnit(shopItem.trnUnitType);
                            if (unitType != -1) {
                                if (unitType == unit.type) {
                                    unit.grantorShopItems = new int[]{shopItem.id};
                                    // Only matching items get their unitType set, unlike
                                    // loadShopConfigJoinToUnitTypes, which sets it for every
                                    // resolvable item.
                                    shopItem.unitType = unitType;
                                }
                            } else Log.e("UNIT_RUNTIME_LOAD", "shopitem Unit type name string not found: " + shopItem.trnUnitType);
                        }
                    }
                }
            }
        }
    }

    /** links all shopitems to their unit types and the unit samples to their granting shopitems */
    public static void loadShopConfigJoinToUnitTypes() {
        ArrayList<ShopItems.ShopItemList> shitmp = null;
        // Cleared so the messages cover only this run.
        throwLoadShopItemsException.clear();
        try {
            shitmp = ShopItems.getLists();
        }
        catch (Exception e){
            throwLoadShopItemsException.append("Error getting ShopItemList: "+Log.getStackTraceString(e));
        }
        if (shitmp != null) {
            for (ShopItems.ShopItemList shopItemList : shitmp) {
                for (ShopItems.ShopItem shopItem : shopItemList.items) {
                    if (shopItem.trnUnitType != null) {
                        int unitType = Unit.translateUnit(shopItem.trnUnitType);
                        if (unitType != -1) {
                            Unit unit = UnitSamples.getSample(unitType);
                            // The first item found for a unit becomes its grantor, and a grantor
                            // that is already set is kept. UnitSamples.getSample must return a
                            // sample for every resolvable unit type.
                            if (unit.grantorShopItems == null || unit.grantorShopItems.length == 0) unit.grantorShopItems = new int[]{shopItem.id};

                            //also make shopitem point to unit type int
                            shopItem.unitType = unitType;
                        } else
                            throwLoadShopItemsException.append("shopitem Unit type name string not found: " + shopItem.trnUnitType);
                    }
                }
            }
        }
    }

	
	
}
