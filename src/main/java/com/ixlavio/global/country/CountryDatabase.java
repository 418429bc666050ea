/*
 * Gives the app one shared SQLiteAssetHelper for the database named iso at version 4. The first
 * getInstance call creates the helper, opens a readable database and makes a query builder, and
 * stores them in public static fields. Later calls return that same instance.
 */
package com.ixlavio.global.country;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class CountryDatabase extends SQLiteAssetHelper {

	private static final String DATABASE_NAME="iso";
    private static final int DATABASE_VERSION=4;
    
    public static SQLiteDatabase database = null;
    public static SQLiteQueryBuilder queryBuilder = null;

    
    private static CountryDatabase instance = null;  
    
    private CountryDatabase(Context context)
    {    	
    	 super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static final CountryDatabase getInstance(Context context)
    {
    	synchronized (CountryDatabase.class)
    	{
    		// Only the first caller's context is used, and locking the class keeps two threads
    		// from both creating the helper.
    		if(instance == null)
    		{
    			instance = new CountryDatabase(context);
    			database = instance.getReadableDatabase();
    			queryBuilder = new SQLiteQueryBuilder();
    		}
    	}
    	
    	return instance;
    }    
}
