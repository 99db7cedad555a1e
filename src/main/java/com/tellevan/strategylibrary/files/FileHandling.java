/*
 * Keeps static lookup tables built from asset text files: unit identities by numeric id and by
 * name, effect identities, and per-unit category lists. The loaders must run before the getters,
 * since fileIdentificationsUnit and fileCategories stay null until loadAssetFileNamesForUnits and
 * loadCategoriesFile fill them. processCategoriesList then reads fileCategories and registers each
 * unit's categories with CategoryHandler. Each file uses one row format: line breaks are dropped,
 * ';' ends a row and all whitespace inside a row is removed before splitting. Failed checks throw
 * a RuntimeException naming the file, row or item at fault.
 */
package com.tellevan.strategylibrary.files;

import android.util.Log;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.CategoryHandler;
import com.tellevan.strategylibrary.Races;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.core.Tools;

import java.util.ArrayList;
import java.util.HashMap;

public class FileHandling {
    /**
     * Replaced as a whole by each call to loadAssetFileNamesForUnits.
     */
    public static HashMap<Integer, FileIdentificationUnit> fileIdentificationsUnit;
    /**
     * Maps a unit's idString to its numeric id; entries are added during loading and kept across
     * calls.
     */
    public static HashMap<String, Integer> fileIdentificationsUnitID=new HashMap<>();
    public static ArrayList<FileIdentification> fileIdentificationsEffects;
    public static ArrayList<CategoryRow>fileCategories;
    /**
     * Filled by processCategoriesList, keyed by the unit id resolved from each row's name.
     */
    public static HashMap<Integer, CategoryRow>fileCategoriesMap=new HashMap<>();


    public static FileIdentificationUnit getFileDataOfUnit(int unit_id)
    {
        FileIdentificationUnit ret=fileIdentificationsUnit.get(unit_id);
        if(ret==null)
            return null;
        return ret;
    }

    /**
     * Never returns null: an unknown id or a unit without actions gives a new empty list,
     * otherwise the stored list itself comes back, so changes to it alter the table.
     */
    public static ArrayList<Unit.ESpecUnitAction> getFileDataSpecActions(int unit_id)
    {
        FileIdentificationUnit ret=fileIdentificationsUnit.get(unit_id);
        ArrayList<Unit.ESpecUnitAction> blank=new ArrayList<>();
        if(ret==null)
            return blank;
        if(ret.specUnitActions!=null)
            return ret.specUnitActions;
        return blank;
    }

    public static String getFileNameOfUnitTypeID(int unit_id)
    {
        FileIdentificationUnit ret=fileIdentificationsUnit.get(unit_id);
        if(ret==null)
            return "";
        return ret.filenameWithExtension;
    }

    /**
     * -1 signals an unknown name.
     */
    public static int translateUnitTypeNameToId(String name)
    {
        Integer ret=fileIdentificationsUnitID.get(name);
        if(ret==null )
            return -1;
        return ret;
    }

    /**
     * Unknown ids give an empty string, which isUnitExistsInGame treats as absent.
     */
    public static String translateUnitTypeIDToName(int id)
    {
        FileIdentificationUnit ret=fileIdentificationsUnit.get(id);
        if(ret==null )
            return "";
        return ret.idString;
    }

    public static String getUnitNiceName(int type) {
        String unitNiceName = Tools.getTextFromStringID(FileHandling.translateUnitTypeIDToName(type), "");
        return unitNiceName;
    }

    /**
     * An empty or missing race list counts as open to every race, so the result is true for any
     * race; an unknown unit gives false.
     */
    public static boolean isRaceInUnitOrRaceless(int type, int raceToCheck) {
        FileIdentificationUnit ret=fileIdentificationsUnit.get(type);
        if(ret==null)
            return false;
        if(ret.races==null || ret.races.size()==0)
            return true;
        return ret.races.contains(raceToCheck);
    }

    /**
     * Stricter than isRaceInUnitOrRaceless: a raceless unit gives false, so only explicitly listed
     * races match.
     */
    public static boolean isRaceInUnitSurely(int type, int raceToCheck) {
        FileIdentificationUnit ret=fileIdentificationsUnit.get(type);
        if(ret==null)
            return false;
        if(ret.races==null || ret.races.size()==0)
            return false;

        return ret.races.contains(raceToCheck);
    }

    public static boolean isTechnology(int ID) {
        // The id must be loaded, since getFileDataOfUnit returns null for an unknown id and this
        // then throws NullPointerException; the same holds for isFactory.
        return getFileDataOfUnit(ID).isTechnology;
    }

    public static boolean isFactory(int ID) {
        return getFileDataOfUnit(ID).isFactory;
    }

    public static boolean isUnitExistsInGame(int type) {
        return !ZTSPacket.isStrEmpty(translateUnitTypeIDToName(type));
    }

    public enum EFileNameListType
    {
        LIST_FILE_UNITS,
        LIST_FILE_EFFECTS
    }

    public static class FileIdentification
    {
        public int id;
        public String idString;
        public String filenameWithExtension;

        public FileIdentification(int id, String idString, String filenameWithExtension)
        {
            this.id=id;
            this.idString=idString;
            this.filenameWithExtension=filenameWithExtension;
        }

        public String getFileNameUnity()
        {
            // Removes the extensions wherever they occur, e.g. "tank.json" gives "tank".
            String ret=filenameWithExtension.replace(".txt","");
            ret=ret.replace(".json","");
            return ret;
        }
    }

    public static class FileIdentificationUnit
    {
        public int id;
        public String idString;
        public String filenameWithExtension;
        public boolean isTechnology;
        public boolean isFactory;
        public ArrayList<Unit.ESpecUnitAction>specUnitActions;
        public ArrayList<Integer> races;
        public String defaultImageFilenameAndPath;
        /**
         * Frame columns of the image; any value above 1 marks an animation.
         */
        public int imgColumns=1;
        public int costTurn=0;

        public FileIdentificationUnit(int id, String idString, String filenameWithExtension, boolean isTechnology, boolean isFactory,
                               ArrayList<Unit.ESpecUnitAction>specUnitActions, ArrayList<Integer> races)
        {
            this.id=id;
            this.idString=idString;
            this.filenameWithExtension=filenameWithExtension;
            this.isTechnology=isTechnology;
            this.isFactory=isFactory;
            this.specUnitActions=specUnitActions;
            this.races=races;
        }

        public String getFileNameUnity()
        {
            String ret=filenameWithExtension.replace(".txt","");
            ret=ret.replace(".json","");
            return ret;
        }

        public boolean isAnimation()
        {
            return this.imgColumns>1;
        }

        /**
         * Keeps the part after the last slash, e.g. "units/tank.png" gives "tank.png"; a name with
         * no slash is returned whole.
         */
        public String getImageFileNameWithoutPath()
        {
            if(defaultImageFilenameAndPath.contains("/")==false)
                return defaultImageFilenameAndPath;
            String [] parts=defaultImageFilenameAndPath.split("/");

            if(parts.length>0)
                return parts[parts.length-1];
            return "";
        }
    }

    public static class CategoryRow
    {
        String idString;
        /**
         * Category names as written in the file, before they are resolved to ids.
         */
        public String [] categories;
    }

    public static void loadCategoriesFile()
    {
        ArrayList<CategoryRow> map = new ArrayList<>();
        String fileName="id/gen_unit_categories.txt";
        String rows = FileManager.readAssetTextFile(ZTSApplication.getContext(), fileName);
        if (rows == null)
            throw new RuntimeException("File not found:" + fileName);

        // With line breaks removed one row may span several lines, since only ';' ends it.
        rows = rows.replace("\n", "");
        String[] list = rows.split(";");

        for (String id_row : list) {
            // All whitespace is removed, so names can't contain spaces and use underscores
            // instead.
            id_row = id_row.replaceAll("\\s+", "");
            if (ZTSPacket.isStrEmpty(id_row))
                continue;
            String [] parts=id_row.split(":");//Mohawk_Tank    :[Wheeled,Tank,Mobile,Moves_First_In_Combat]
            CategoryRow row=new CategoryRow();
            row.idString=parts[0];
            // Brackets and single quotes are stripped, so "[Wheeled,'Tank']" yields Wheeled and
            // Tank.
            parts[1]=parts[1].replace("]","");
            parts[1]=parts[1].replace("[","");
            parts[1]=parts[1].replace("'","");
            row.categories=parts[1].split(",");
            map.add(row);
        }
        fileCategories=map;

    }

    /**
     * Needs loadCategoriesFile first; an unknown unit or category stops the pass with an
     * exception, leaving the associations added so far in place.
     */
    public static void processCategoriesList()
    {
        for(CategoryRow row : fileCategories)
        {
            int unitID=Unit.translateUnit(row.idString);
            if(unitID==-1)
                throw new RuntimeException("Categories file load problem: unit not found:"+row.idString);
            for(String cat:row.categories)
            {
                int categoryID=CategoryHandler.getCat(cat);
                if(categoryID>-1)
                {
                    CategoryHandler.addCatAss(categoryID, unitID);
                }
                else
                    throw new RuntimeException("Categories file load problem: category not found:"+cat);
            }
            // A repeated unit name overwrites the earlier row for that id.
            fileCategoriesMap.put(unitID, row);

        }
    }

    public static void loadAssetFileNamesForUnits(String directory)
    {
        HashMap<Integer, FileIdentificationUnit> map=new HashMap<>();
        String fileName=directory+"/gen_unit_id.txt";
        String rows= FileManager.readAssetTextFile(ZTSApplication.getContext(), fileName);

        if (rows == null)
            throw new RuntimeException("File not found:" + fileName);

        rows = rows.replace("\n", "");
        String[] list = rows.split(";");

        // row: id|name|file|costTurn|image|imgColumns|specs|races|isTechnology|isFactory
        for (String id_row : list) {
            try {
                String row=id_row.replaceAll("\\s+","");
                if(ZTSPacket.isStrEmpty(row))
                    continue;
                // split takes a regex, so the pipe is escaped; a row with too few fields throws on
                // the indexing below, and the outer catch reports it with the row text.
                String[] parts = row.split("\\|");
                int id;
                try {
                    // Only the id must parse; cost of turn and image columns keep 0 and 1 when
                    // their fields are not numbers.
                    id = Integer.valueOf(parts[0]);
                } catch (Exception ignore) {
                    throw new RuntimeException("id is not integer:" + row);
                }
                // The second field becomes both idString and the key in fileIdentificationsUnitID,
                // and the third is stored as filenameWithExtension.
                String filename = parts[1];
                String filenameImg = parts[2];
                int costOfTurn=0;
                int rows_animation=1;
                try {
                    costOfTurn = Integer.valueOf(parts[3]);
                } catch (Exception ignore) {
                }
                String defaultImage = parts[4];
                try {
                    rows_animation = Integer.valueOf(parts[5]);
                } catch (Exception ignore) {
                }
                String specListString = parts[6];
                ArrayList<Unit.ESpecUnitAction> spec_actions = new ArrayList<>();

                if(ZTSPacket.isStrEmpty(specListString)==false)
                {
                    String specListArray[] = specListString.split(",");
                    for (String spec : specListArray) {
                        try {
                            // Each spec name must match an ESpecUnitAction constant exactly, or
                            // loading stops.
                            spec_actions.add(Unit.ESpecUnitAction.valueOf(spec));
                        } catch (Exception ignore){
                            throw new RuntimeException("Invalid spec in unit:"+filename+ " spec:"+spec);
                        }
                    }
                }

                String raceList= parts[7];
                ArrayList<Integer> races=new ArrayList<>();
                if(ZTSPacket.isStrEmpty(raceList)==false)
                {
                    String specListArray[]=raceList.split(",");
                    for(String race:specListArray)
                    {
                        Integer ul=Races.translateRaceIDString(race);

                        // An unknown race name comes back as -1 and stops loading.
                        if(ul==-1)
                            throw new RuntimeException("Invalid race:"+filename+":"+race);

                        races.add(ul);
                    }
                }

                // Each flag is set by comparing its field with "Y".
                boolean isTechnology=ZTSPacket.cmpString("Y",parts[8]);
                boolean isFactory=ZTSPacket.cmpString("Y",parts[9]);


                FileIdentificationUnit file=new FileIdentificationUnit(id,filename,filenameImg,isTechnology,isFactory, spec_actions,races);
                file.defaultImageFilenameAndPath=defaultImage;
                file.costTurn=costOfTurn;
                file.imgColumns=rows_animation;



                // A repeated id replaces the earlier row in the map.
                map.put(id, file);
                fileIdentificationsUnitID.put(filename,id);
            }
            catch (Exception e)
            {
                // Wraps every row failure, including those thrown above, so the message carries
                // the raw row and the cause's stack trace.
                throw new RuntimeException("File load error: gen_unit_id.txt row:"+id_row+Log.getStackTraceString(e));
            }
        }
        // The map is stored only after every row parsed, so a failed load leaves the previous map
        // in place.
        fileIdentificationsUnit=map;

    }

    public static void loadAssetFileNamesForEffects(String directory)
    {
        ArrayList<FileIdentification> list=new ArrayList<>();
        String fileName=directory+"/gen_effect_id.txt";

        String rows= FileManager.readAssetTextFile(ZTSApplication.getContext(), fileName);
        if(rows==null)
            throw new RuntimeException("File not found:"+fileName);

        rows = rows.replace("\n", "");
        String[] listArray=rows.split(";");

        for(String id_row : listArray)
        {
            id_row=id_row.replaceAll("\\s+","");
            if(ZTSPacket.isStrEmpty(id_row))
                continue;
            // Effect rows use commas: id, idString, filename.
            String [] parts=id_row.split(",");
            int id;
            try {
                id = Integer.valueOf(parts[0]);
            } catch (Exception ignore) {
                throw new RuntimeException("id is not integer:" + id_row);
            }
            list.add(new FileIdentification(id, parts[1], parts[2]));
        }
        // Stored only after all rows parse, as with the unit map.
        fileIdentificationsEffects=list;
    }
}
