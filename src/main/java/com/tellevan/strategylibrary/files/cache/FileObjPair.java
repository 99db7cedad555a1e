package com.tellevan.strategylibrary.files.cache;

/**
 * A data file's parsed object with its kind, path and modification time, as the in-code cache
 * scripts that Generator.generateScript writes record it ("fop(EType.X, path, time, object)").
 */
public class FileObjPair {
	public static enum EType { UNIT, EFFECT }

	public EType type;
	public String fileNamePath;
	public long lastModified;
	public Object parsedObject;
}
