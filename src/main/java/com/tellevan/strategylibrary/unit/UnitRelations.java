/*
 * Parses the unit-relations asset into static lookup maps and answers per-unit-type questions from
 * them. loadRelationsFile reads the asset, cuts it into four sections and hands each one to a
 * section loader. Tech-line chains fill techLines and the UnitSamples upgrade-def cache. Two
 * arrow-list sections fill techsRequiring and techsRevoking, and the last section fills
 * unitsInsteadOf with weighted, scoped replacements. The getters and
 * fillRequiresRevokerAncestorForUnit read upgradeDefs, techsRequiring and techsRevoking to derive
 * a unit's required techs, revoking techs, ancestor and successor. All state is static and shared,
 * so the file must be loaded before any lookup that expects data.
 */
package com.tellevan.strategylibrary.unit;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileManager;

import java.util.ArrayList;
import java.util.HashMap;

public class UnitRelations {
    /**
     * Static maps shared by every caller. Nothing in this class clears them, so loading the file a
     * second time adds to or overwrites the existing entries. upgradeDefs is keyed by unit type,
     * and the getters scan its list for defs that grant or revoke that type.
     */
    public static HashMap<Integer, ArrayList<Unit.UnitUpgradeDef>> upgradeDefs = new HashMap();
    public static HashMap<Integer, UnitTechLineItem> techLines = new HashMap();
    /**
     * Both maps are keyed by the types on the right of a row's arrow. Each list holds the
     * left-side types without repeats.
     */
    public static HashMap<Integer, ArrayList<Integer>> techsRevoking = new HashMap();
    public static HashMap<Integer, ArrayList<Integer>> techsRequiring = new HashMap();
    /**
     * Keyed by source unit type. Several keys can hold the same InsteadOfUnit objects, and a
     * repeated row appends them again.
     */
    public static HashMap<Integer, ArrayList<InsteadOfUnit>> unitsInsteadOf = new HashMap();

    /**
     * One weighted replacement target for a source unit, limited to a scope.
     */
    public static class InsteadOfUnit {
        public ERndProdScope scope = ERndProdScope.ALL;
        public int unitTypeTo;
        public int weight;

        /**
         * A null or ALL scope matches any request; otherwise only the same scope matches. Example:
         * with scope SUMMON, asking for PRODUCTION gives false, SUMMON gives true, and ALL also
         * gives false.
         */
        public boolean isInScope(ERndProdScope eRndProdScope) {
            return this.scope == null || this.scope == ERndProdScope.ALL || this.scope == eRndProdScope;
        }

        public InsteadOfUnit(ERndProdScope eRndProdScope, int unitTypeTo, int weight) {
            this.unitTypeTo = unitTypeTo;
            this.weight = weight;
            this.scope = eRndProdScope;
        }
    }

    /**
     * Node of a tech line. ancestor and successor stay -1 while the loader has not linked that
     * side. The from-unit's techsToUpgradeFurther and the to-unit's techsToUpgradeToMe are set to
     * the same list instance, so changing one changes both.
     */
    public static class UnitTechLineItem {
        public int ancestor;
        public int successor;
        public int unitType;
        public ArrayList<Integer> techsToUpgradeToMe = new ArrayList();
        public ArrayList<Integer> techsToUpgradeFurther = new ArrayList();

        public String logMe() {
            return this.unitType + " anc:" + this.ancestor + " wit techs:" + Tools.logArray(this.techsToUpgradeToMe) + " suc:" + this.successor + " with techs:" + Tools.logArray(this.techsToUpgradeFurther);
        }
    }

    public enum ERndProdScope {
        PRODUCTION,
        SUMMON,
        ALL
    }

    /**
     * Copies the derived relations onto the unit. requires stays a list, revoker techs become an
     * int array, and a unit with no granting def gets ancestor 0.
     */
    public static void fillRequiresRevokerAncestorForUnit(Unit unit) {
        unit.requires = getRequiresForUnitType(unit.type);
        ArrayList<Integer> revokerTechsForUnitType = getRevokerTechsForUnitType(unit.type);
        if (revokerTechsForUnitType != null) {
            unit.revokerTechs = ZTSPacket.arrayToIntArray(revokerTechsForUnitType);
        } else {
            unit.revokerTechs = null;
        }
        unit.upgradeAncestor = getAncestorForUnitType(unit.type);
    }

    /**
     * Returns the item's own list, not a copy, so changes made by a caller alter techLines. An
     * unknown type gets a fresh empty list.
     */
    public static ArrayList<Integer> getAllUpgradeTechsForUnitType(int unitType) {
        ArrayList<Integer> arrayList = new ArrayList();
        return techLines.containsKey(unitType) ? techLines.get(unitType).techsToUpgradeToMe : arrayList;
    }

    /**
     * Returns the revoked type of the first def under this key that grants this type, which is
     * what the type upgrades from. It returns 0 when there is none, unlike the -1 that techLines
     * uses.
     */
    public static int getAncestorForUnitType(int unitType) {
        ArrayList<Unit.UnitUpgradeDef> arrayList = upgradeDefs.get(unitType);
        if (arrayList != null) {
            for (Unit.UnitUpgradeDef unitUpgradeDef : arrayList) {
                if (unitUpgradeDef.grantedUnitType == unitType) {
                    return unitUpgradeDef.revokedUnitType;
                }
            }
        }
        return 0;
    }

    /**
     * Parses text such as [A(3),B(1)]. The brackets are removed, and each pair loses its ')' and
     * splits on '(' into a name and a weight, so A(3) becomes A and 3. Every entry gets the given
     * scope. An unknown name, a pair that does not split in two, or a weight that is not an int
     * throws.
     */
    public static ArrayList<InsteadOfUnit> getInsteadOfListArray(String text, String separator, ERndProdScope eRndProdScope) {
        ArrayList<InsteadOfUnit> arrayList = new ArrayList();
        for (String pair : text.replace("[", "").replace("]", "").split(separator)) {
            // each pair looks like UNIT(weight)
            pair = pair.replace(")", "");
            String[] split = pair.split("\\(");
            if (split.length != 2) {
                throw new RuntimeException("File relations file (RND_PROD) rndProdDataPair row has no exactly 2 halves, text:" + pair);
            }
            String unitName = split[0];
            int translateUnit = Unit.translateUnit(unitName);
            if (translateUnit == -1) {
                throw new RuntimeException("File relations file (RND_PROD) row has unknown unit type:" + unitName + " in:" + pair);
            }
            try {
                arrayList.add(new InsteadOfUnit(eRndProdScope, translateUnit, Integer.parseInt(split[1])));
            } catch (Exception e) {
                // Any failure here is replaced by a plain message, so the original exception is
                // not attached as the cause.
                throw new RuntimeException("File relations file (RND_PROD) row has wrong weight:" + pair);
            }
        }
        return arrayList;
    }

    /**
     * Collects the techs listed for this type in techsRequiring, then the grantor techs of each
     * def that grants it. Both sources are appended, so a tech that appears in both is listed
     * twice.
     */
    public static ArrayList<Integer> getRequiresForUnitType(int unitType) {
        ArrayList<Integer> arrayList = new ArrayList();
        ArrayList<Integer> requiringTechs = techsRequiring.get(unitType);
        if (requiringTechs != null) {
            arrayList.addAll(requiringTechs);
        }
        ArrayList<Unit.UnitUpgradeDef> defs = upgradeDefs.get(unitType);
        if (defs != null) {
            for (Unit.UnitUpgradeDef unitUpgradeDef : defs) {
                if (unitUpgradeDef.grantedUnitType == unitType) {
                    arrayList.addAll(unitUpgradeDef.getGrantorTech());
                }
            }
        }
        return arrayList;
    }

    /**
     * Same shape as getRequiresForUnitType, but reads techsRevoking and the defs that revoke this
     * type, so it includes the techs that upgrade this type into its successor.
     */
    public static ArrayList<Integer> getRevokerTechsForUnitType(int unitType) {
        ArrayList<Integer> arrayList = new ArrayList();
        ArrayList<Integer> revokingTechs = techsRevoking.get(unitType);
        if (revokingTechs != null) {
            arrayList.addAll(revokingTechs);
        }
        ArrayList<Unit.UnitUpgradeDef> defs = upgradeDefs.get(unitType);
        if (defs != null) {
            for (Unit.UnitUpgradeDef unitUpgradeDef : defs) {
                if (unitUpgradeDef.revokedUnitType == unitType) {
                    arrayList.addAll(unitUpgradeDef.getGrantorTech());
                }
            }
        }
        return arrayList;
    }

    /**
     * Mirrors getAncestorForUnitType. It returns the granted type of the first def that revokes
     * this type, or 0 when there is none.
     */
    public static int getSuccessorForUnitType(int unitType) {
        ArrayList<Unit.UnitUpgradeDef> arrayList = upgradeDefs.get(unitType);
        if (arrayList != null) {
            for (Unit.UnitUpgradeDef unitUpgradeDef : arrayList) {
                if (unitUpgradeDef.revokedUnitType == unitType) {
                    return unitUpgradeDef.grantedUnitType;
                }
            }
        }
        return 0;
    }

    /**
     * Strips every bracket, splits on separator as a regex (callers pass "," or "\\+"), and
     * translates each name. A -1 from translateUnit means the name is unknown, and the load
     * aborts.
     */
    public static ArrayList<Integer> getUnitListArray(String text, String separator) {
        ArrayList<Integer> arrayList = new ArrayList();
        for (String unitName : text.replace("[", "").replace("]", "").split(separator)) {
            int translateUnit = Unit.translateUnit(unitName);
            if (translateUnit == -1) {
                throw new RuntimeException("File relations file row has unknown unit type:" + unitName);
            }
            arrayList.add(Integer.valueOf(translateUnit));
        }
        return arrayList;
    }

    /**
     * Callers pass the row with its whitespace removed, so blank rows and indented #REM rows are
     * also skipped, while the unstripped row is what gets parsed.
     */
    public static boolean isRowNeedsToBeSkipped(String row) {
        return ZTSPacket.isStrEmpty(row) || row.startsWith("#REM");
    }

    public static void loadRelationsFile() {
        String fileName = Defines.fileUnitRelations;
        String readAssetTextFile = FileManager.readAssetTextFile(ZTSApplication.getContext(), fileName);
        if (readAssetTextFile == null) {
            throw new RuntimeException("File not found:" + fileName);
        }
        // section headers are turned into a common separator before splitting
        String[] split = readAssetTextFile.replace("\n", "").replace("#TECH LINES#;", "##;").replace("#UNLOCKING TECHS#;", "##;").replace("#OBSOLETIZER TECHS#;", "##;").split("##;");
        // Fewer than four parts throws; any extra parts are ignored.
        if (split.length < 4) {
            throw new RuntimeException("File " + fileName + " has no exactly 4 sections, size:" + split.length);
        }
        // The order of the sections in the file decides which map each one fills: tech lines, then
        // requiring, then revoking, then instead-of.
        loadRelationsFileTechLine(split[0]);
        loadRelationsFileUnitTechRelation(split[1], techsRequiring);
        loadRelationsFileUnitTechRelation(split[2], techsRevoking);
        loadRelationsFileInsteadOfSetting(split[3], unitsInsteadOf);
    }

    public static void loadRelationsFileInsteadOfSetting(String sectionText, HashMap<Integer, ArrayList<InsteadOfUnit>> hashMap) {
        String[] split = sectionText.split(";");
        int rowIndex = 0;
        for (String row : split) {
            // rowIndex counts only parsed rows, so it numbers rows within the section without
            // counting comments and blanks.
            if (!isRowNeedsToBeSkipped(row.replaceAll("\\s+", ""))) {
                String[] split2 = row.split(":");
                ERndProdScope scope = ERndProdScope.ALL;
                try {
                    // valueOf needs the exact, case-sensitive enum name. The initial ALL is never
                    // kept, because a failure throws.
                    scope = ERndProdScope.valueOf(split2[0]);
                } catch (Exception e) {
                    throw new RuntimeException("File relations file (RND_PROD) row invalid scope, line:" + rowIndex + " text:" + row);
                }
                // The part after the colon reads UNIT,UNIT->UNIT(w),UNIT(w). The left side lists
                // the source units and the right side their weighted replacements.
                String[] split3 = split2[1].split("->");
                if (split3.length != 2) {
                    throw new RuntimeException("File relations file (RND_PROD) row has no exactly 2 halves, line:" + rowIndex + " text:" + row);
                }
                ArrayList<Integer> unitListArray = getUnitListArray(split3[0], ",");
                ArrayList<InsteadOfUnit> insteadOfListArray = getInsteadOfListArray(split3[1], ",", scope);
                // Every source unit gets the same parsed InsteadOfUnit objects appended to its
                // list.
                for (Integer num : unitListArray) {
                    if (!hashMap.containsKey(num)) {
                        hashMap.put(num, new ArrayList());
                    }
                    ArrayList<InsteadOfUnit> arrayList = hashMap.get(num);
                    for (InsteadOfUnit insteadOfUnit : insteadOfListArray) {
                        arrayList.add(insteadOfUnit);
                    }
                }
                rowIndex++;
            }
        }
    }

    public static void loadRelationsFileTechLine(String sectionText) {
        String[] split = sectionText.split(";");
        int rowIndex = 0;
        for (String row : split) {
            if (!isRowNeedsToBeSkipped(row.replaceAll("\\s+", ""))) {
                // a row is a chain: UNIT->TECH+TECH->UNIT->TECH->UNIT...
                String[] split2 = row.split("->");
                // Each step consumes a unit, its techs and the next unit, and the last unit of one
                // step is the first unit of the next. Example: A->T1+T2->B->T3->C splits into five
                // parts, giving (5-1)/2 = 2 steps, A to B via T1 and T2, then B to C via T3. A
                // trailing odd part is ignored.
                int length = (split2.length - 1) / 2;
                for (int step = 0; step < length; step++) {
                    int offset = step * 2;
                    String fromUnitName = split2[offset];
                    String techNames = split2[offset + 1];
                    String toUnitName = split2[offset + 2];
                    int translateUnit = Unit.translateUnit(fromUnitName);
                    if (translateUnit == -1) {
                        throw new RuntimeException("File relations file techline row has unknown unit type:" + fromUnitName + " in row:" + rowIndex);
                    }
                    int translateUnit2 = Unit.translateUnit(toUnitName);
                    if (translateUnit2 == -1) {
                        throw new RuntimeException("File relations file techline row has unknown unit type:" + toUnitName + " in row:" + rowIndex);
                    }
                    // Techs are joined with + and resolved through the same unit-name translation.
                    ArrayList<Integer> unitListArray = getUnitListArray(techNames, "\\+");
                    UnitTechLineItem unitTechLineItem = techLines.get(translateUnit);
                    if (unitTechLineItem == null) {
                        unitTechLineItem = new UnitTechLineItem();
                        unitTechLineItem.unitType = translateUnit;
                        // A new from-node starts with no ancestor. An existing node keeps its
                        // ancestor, but its successor and upgrade techs are overwritten, so only
                        // the last row that names a unit as a source takes effect.
                        unitTechLineItem.ancestor = -1;
                        techLines.put(translateUnit, unitTechLineItem);
                    }
                    unitTechLineItem.successor = translateUnit2;
                    unitTechLineItem.techsToUpgradeFurther = unitListArray;
                    UnitTechLineItem unitTechLineItem2 = techLines.get(translateUnit2);
                    if (unitTechLineItem2 == null) {
                        unitTechLineItem2 = new UnitTechLineItem();
                        unitTechLineItem2.unitType = translateUnit2;
                        unitTechLineItem2.successor = -1;
                        techLines.put(translateUnit2, unitTechLineItem2);
                    }
                    unitTechLineItem2.ancestor = translateUnit;
                    unitTechLineItem2.techsToUpgradeToMe = unitListArray;
                    Unit.UnitUpgradeDef unitUpgradeDef = new Unit.UnitUpgradeDef(translateUnit, translateUnit2, unitListArray);
                    // The def is registered with UnitSamples under the from unit, the to unit and
                    // each tech type.
                    UnitSamples.cacheUnitUpgradeDefAdd(translateUnit, unitUpgradeDef);
                    UnitSamples.cacheUnitUpgradeDefAdd(translateUnit2, unitUpgradeDef);
                    for (Integer tech : unitListArray) {
                        UnitSamples.cacheUnitUpgradeDefAdd(tech, unitUpgradeDef);
                    }
                }
                rowIndex++;
            }
        }
    }

    public static void loadRelationsFileUnitTechRelation(String sectionText, HashMap<Integer, ArrayList<Integer>> hashMap) {
        String[] split = sectionText.split(";");
        int rowIndex = 0;
        for (String row : split) {
            if (!isRowNeedsToBeSkipped(row.replaceAll("\\s+", ""))) {
                // Rows read LEFT,LEFT->KEY,KEY. Each right-side type becomes a key holding the
                // left-side types, and the contains check keeps them unique.
                String[] split2 = row.split("->");
                // Any arrow count other than exactly one throws.
                if (split2.length != 2) {
                    throw new RuntimeException("File relations file row has no exactly 2 halves, line:" + rowIndex + " text:" + row);
                }
                ArrayList<Integer> unitListArray = getUnitListArray(split2[0], ",");
                for (Integer num : getUnitListArray(split2[1], ",")) {
                    if (!hashMap.containsKey(num)) {
                        hashMap.put(num, new ArrayList());
                    }
                    for (Integer num2 : unitListArray) {
                        ArrayList<Integer> arrayList = hashMap.get(num);
                        if (!arrayList.contains(num2)) {
                            arrayList.add(num2);
                        }
                    }
                }
                rowIndex++;
            }
        }
    }
}
