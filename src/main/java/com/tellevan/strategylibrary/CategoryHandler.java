/*
 * Keeps static registries of unit categories keyed by id, the unit-type lists assigned to each
 * category, and an optional reverse index from unit type to category ids. Building a Category or
 * CategoryAss registers it in its registry, so the lookups here see whatever objects exist so far.
 * Only the Category constructors create categories, so each lookup on it needs at least one
 * category built first. addCatAss fills the associations and getCategoryContents flattens a
 * category's units with those of its subcategories. generateUnitCategoriesNOTUSED_NOT_INITILIZED
 * inverts that into unitCategories, which isUnitInCategoryNOTUSED_NOT_INITILIZED then reads.
 */
package com.tellevan.strategylibrary;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.LoadConsts.CategoryLoad.ECategorySpecs;

import java.util.ArrayList;

public class CategoryHandler {
	public static SparseArrayToGson<Category> categories;
	public static SparseArrayToGson<UnitCategory> unitCategories;
	public static SparseArrayToGson<CategoryAss> categoryAsses = new SparseArrayToGson<CategoryHandler.CategoryAss>();

	/**
	 * A category definition; every constructor registers the new object in categories under its
	 * id.
	 */
	public static class Category {
		public int id;
		String imageOn, imageOff;
		String categoryName;
		public boolean isMainCategory;
		public int niceNameResID;
		ECategorySpecs[] specs;
		String textureID;
		
		public Category(int id, String categoryName, int niceNameResID, ECategorySpecs[] specs, String textureID) {
			this.id = id;
			this.categoryName = categoryName;
			this.niceNameResID = niceNameResID;
			this.specs = specs;
			this.textureID = textureID;
			this.imageOn = null;
			this.imageOff = null;
			isMainCategory = false;
			
			
			// The registry has no initializer, so the first category built creates it.
			if (categories == null)
				categories = new SparseArrayToGson<Category>();
			
			categories.put(id, this);
		}
		
		public String getNiceName() {
			return Tools.getTextFromStringID(categoryName, "");
		}
		
		/**
		 * True if the category has any of the given specs.
		 */
		public boolean hasSpec(ECategorySpecs...specs){
			// Categories built with a deprecated constructor have null specs, so they match
			// nothing.
			if(this.specs==null)
				return false;
			
			for ( ECategorySpecs possessedSpec : this.specs ){
				// A null or empty argument list also yields false. Example: specs {A, B} and
				// hasSpec(C, B) return true on B, while hasSpec() returns false.
				if(specs!=null && specs.length>0){
					for ( ECategorySpecs wantedSpec : specs ){
						if(possessedSpec==wantedSpec){
							return true;
						}
					}
				}
			}
			
			return false;
		}
				
		@Deprecated
		public Category(int id, String categoryName2, int niceNameResID) {
			this(id, categoryName2, niceNameResID, null, null, false);
		}

		@Deprecated
		public Category(int id, String categoryName2, int niceNameResID, boolean isMainCategory) {
			this(id, categoryName2, niceNameResID, null, null, isMainCategory);
		}
		/**
		 * Sets image names and the main-category flag but leaves specs and textureID null, so such
		 * categories fail every hasSpec call and never appear in getFilterCategories.
		 */
		@Deprecated
		public Category(int id, String categoryName2, int niceNameResID, String imageOn, String imageOff, boolean isMainCategory) {
			this.id = id;
			this.imageOn = imageOn;
			this.imageOff = imageOff;
			this.categoryName = categoryName2;
			this.isMainCategory = isMainCategory;
			this.niceNameResID = niceNameResID;
			
			
			if (categories == null)
				categories = new SparseArrayToGson<Category>();
			
			categories.put(id, this);
		}
	}
	
	/**
	 * Reverse entry: one unit type and the ids of the categories that list it.
	 */
	public static class UnitCategory {
		int unitId;
		ArrayList<Integer> categories;
		
		public UnitCategory(int unitId) {
			this.unitId = unitId;
			categories = new ArrayList<Integer>();
		}
	}

	public static void generateUnitCategoriesNOTUSED_NOT_INITILIZED() {
		if(Defines.isL() )Defines.logv("translateAllJsonNamingsInAnUnitlist", "generateUnitCategories");
		// Rebuilt from scratch on each call. Contents are not de-duplicated, so a unit listed both
		// directly and through a subcategory gets the same category id twice.
		unitCategories = new SparseArrayToGson<CategoryHandler.UnitCategory>();
		
		for ( int i=0;i<categories.size(); ++i ){
			Category cat = categories.get(categories.keyAt(i));
			CategoryAss ass = categoryAsses.get(cat.id);
			
			// Categories with no association contribute nothing.
			if(ass==null )
				continue;
			
			// Passing true merges in subcategory contents, so a unit in subcategory S is recorded
			// under both S and each category above it.
			for ( Integer contentElement :ass.getCategoryContents(true,0)){
				int utype = contentElement;
				UnitCategory unitCat = unitCategories.get(utype);
				if(unitCat==null){
					unitCat = new UnitCategory(utype);
					unitCategories.put(utype, unitCat);
				}
				if(Defines.isL() )Defines.logv("translateAllJsonNamingsInAnUnitlist", "generateUnitCategories add cat:"+categories.get(cat.id).categoryName+" utype:"+UnitSamples.getSample(utype).unitTypeName);
				unitCat.categories.add(cat.id);
			}
		}
	}

	/**
	 * Linear scan in registry order; returns the first category whose name matches by
	 * ZTSPacket.cmpString, else null.
	 */
	public static Category getCatObject(String categoryName) {
		for ( int i=0;i<categories.size(); ++i )
			if(ZTSPacket.cmpString(categories.valueAt(i).categoryName, categoryName))
				return categories.valueAt(i);
				return null;
	}
	
	/**
	 * Same scan as getCatObject(String), but returns the registry key instead of the object, with
	 * -1 when nothing matches.
	 */
	public static int getCat(String categoryName) {
		for ( int i=0;i<categories.size(); ++i )
			if(ZTSPacket.cmpString(categories.valueAt(i).categoryName, categoryName))
				return categories.keyAt(i);
				return -1;
	}
	
	/**
	 * Matches on the stored id field; the constructors register each category under that same id.
	 */
	public static Category getCatObject(int catID) {
		for ( int i=0;i<categories.size(); ++i )
			if(categories.valueAt(i).id==catID)
				return categories.valueAt(i);
				return null;
	}

	public static String getCatIdString(int catID) {
		for ( int i=0;i<categories.size(); ++i )
			if(categories.valueAt(i).id==catID)
				return categories.valueAt(i).categoryName;
				return null;
	}
	
	/**
	 * Needs generateUnitCategoriesNOTUSED_NOT_INITILIZED to have run first; otherwise it throws
	 * rather than answering false.
	 */
	public static boolean isUnitInCategoryNOTUSED_NOT_INITILIZED(int utype,int category) {
		if(CategoryHandler.unitCategories==null ){
			throw new RuntimeException("Ferature is turned off! - run generateUnitCategories to use it");
		}
		
		UnitCategory unit = unitCategories.get(utype);
		if( unit==null ||unit.categories==null || unit.categories.size()<=0)
			return false;
		
		return unit.categories.contains(category);
	}
	
	/**
	 * Creates the association on first use of a category id. Later calls append the unit type only
	 * if it is not yet listed, so repeating the same pair changes nothing.
	 */
	public static void addCatAss(int cat,int unittype) {
		CategoryAss ass = categoryAsses.get(cat);
		if(ass==null ){
			ArrayList<Integer> contents = new ArrayList<Integer>();
			contents.add(unittype);
			// the constructor registers itself in categoryAsses
			new CategoryAss(cat,contents);
		} else if(!ass.units.contains(unittype)){
			ass.units.add(unittype);
		}
	}
	
	/**
	 * Assigns unit types to one category id, optionally with subcategory ids whose contents
	 * getCategoryContents merges in.
	 */
	public static class CategoryAss {
		public ArrayList<Integer> units;
		int catId;
		int[] subcategories;

		public CategoryAss(int catId, ArrayList<Integer> units) {
			this.catId = catId;
			this.units = units;
			
			// A null list becomes an empty one so addCatAss can always append.
			if(this.units == null )
				this.units = new ArrayList<Integer>();
			
			if( categoryAsses == null )
				categoryAsses = new SparseArrayToGson<CategoryAss>();
			categoryAsses.put(catId, this);
		}
		
		public CategoryAss(int catId, ArrayList<Integer> units, int[] subcategories) {
			// Registration happens in the delegated constructor, before subcategories is set.
			this(catId, units);
			this.subcategories = subcategories;
		}
		
		/**
		 * Returns the units of this category, optionally extended with the contents of its subcategories.
		 */
		public ArrayList<Integer> getCategoryContents(boolean withSubcategories, int deepness) {
			// Without subcategories the caller gets the stored list itself, so changing it alters
			// this association.
			if(!withSubcategories ){
				return units;
			}
				
			
			// Each subcategory is appended to a fresh copy, so units is never modified. With no
			// subcategories, units is returned as is.
			ArrayList<Integer> result = units;
			if (this.subcategories != null) {
				for ( int subcatID : subcategories ) {
					
					// Stops cyclic subcategory links: once nesting passes 15 levels, an error line
					// is appended and the contents gathered so far are returned. Example: A lists
					// B and B lists A; the recursion alternates until a call with deepness 16
					// stops it.
					if( deepness > 15 ){
						String categoryName = getCatIdString(subcatID);
						Unit.translateAllJsonNamingsErrors.append("Error while generating categories - isnt there a LOOP? category: "+categoryName+" deepness:"+deepness);
						return result;
					}
					
					ArrayList<Integer> subcats = null;
					// A subcategory without an association contributes an empty list.
					if(categoryAsses.get(subcatID)!=null )
						subcats = categoryAsses.get(subcatID).getCategoryContents(true,deepness+1);
					
					if(subcats==null ){
						subcats = new ArrayList<Integer>();
					}
					
					if(result==null )
						result = new ArrayList<Integer>();
					
					result = new ArrayList<Integer>(result);
					result.addAll(subcats);
					
				}
			}
			
			return result;
		}
	}

	/**
	 * Keeps registry order and includes only categories whose specs contain SHOW_AS_FILTER.
	 */
	public static ArrayList<Category> getFilterCategories() {
		ArrayList<Category> result= new ArrayList<Category>();
		for ( int i=0;i<categories.size(); ++i ){
			Category category = categories.valueAt(i);
			if(category.hasSpec(ECategorySpecs.SHOW_AS_FILTER))
				result.add(categories.valueAt(i));
		}
		return result;
}

	public static final int CAT_INFANTRY = 101;
	public static final int CAT_SHIP = 100;
	public static final int CAT_BUILDING = 103;
	public static final int CAT_ARCHER = 102;
}
