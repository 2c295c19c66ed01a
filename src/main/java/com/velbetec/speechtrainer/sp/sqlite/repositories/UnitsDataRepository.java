/*
 * Keeps the catalogue of units and their categories in SQLite and derives progress statistics from
 * stored sessions. setUnitsMetadata rewrites the catalogue in one transaction only when the given
 * version differs from the one kept in shared preferences: it upserts Units and Categories,
 * relinks them through UnitsCategories, seeds CategoriesInfo and deletes units not carried in that
 * version. getAllUnitsMetadata reads the same tables back through a join, and clearUnitsMetadata
 * empties the unit tables and forgets the version so the next set call writes everything again.
 * The counting methods each open their own handle, run one raw query over session tables and
 * return 0 or an empty list when the query throws.
 */
package com.velbetec.speechtrainer.sp.sqlite.repositories;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.VelbeTecReportException;
import com.velbetec.speechtrainer.sp.sqlite.repositories.base.BaseRepository;
import com.velbetec.speechtrainer.sqlite.base.SqliteConnectionBase;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.UnitsDataStorage;
import com.velbetec.speechtrainer.unit.builders.Category;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UnitsDataRepository extends BaseRepository implements UnitsDataStorage {

	private static final String TAG = "SP_UnitsDataRepository";
	
	public UnitsDataRepository(SqliteConnectionBase sqlConnection) {
		super(sqlConnection);
	}

	public synchronized String getCurrentMetadataVersion() {
		// Returns "0" when no version has been stored, so after a clear any other version passed
		// to setUnitsMetadata triggers a full write.
		return getSharedPreferences().getString("METADATA_VERSION", "0");
	}
	
	public synchronized UnitMetadata[] getAllUnitsMetadata()  {
		SQLiteDatabase db = getReadableDB();
		ArrayList<UnitMetadata> allMd = new ArrayList<UnitMetadata>();
		try {
			Cursor metadataCursor = db.query("Units", 
					new String[] {
							"Id",
							"Level",
							"Name",
							"Type",
							"UnitSize",
							"Free",
							"SortOrder",
							"PosterUrl",
					}, null, null, null, null, null);
			
			// With a null cursor or no unit rows the method returns an empty array.
			if (metadataCursor!=null) {
				if (metadataCursor.moveToFirst()) {
					while(!metadataCursor.isAfterLast()) {
						long id = metadataCursor.getLong(0);
						String level = metadataCursor.getString(1);
						String name = metadataCursor.getString(2);
						String type = metadataCursor.getString(3);
						int size = metadataCursor.getInt(4);
						// setUnitsMetadata stores Free as 1 or 0; any positive value reads as
						// free.
						boolean isFree = metadataCursor.getInt(5) > 0;
						int sortOrder = metadataCursor.getInt(6);
						String posterUrl = metadataCursor.getString(7);
						
						List<Category> categories = new LinkedList<Category>();
						StringBuilder categoriesQuery = new StringBuilder();
						// One join query runs per unit; for unit id 7 it ends in "where
						// uc.UnitMetadataId = 7" and yields the Categories rows linked to that
						// unit.
						categoriesQuery.append("select c.*").
								append(" from ").append("UnitsCategories").
								append(" uc inner join ").append("Categories").append(" c on c.").
								append("CategoryId").
								append(" = uc.").append("CategoryId").
								append(" where uc.").append("UnitMetadataId").
								append(" = ").append(id);
						
						Cursor categoryCursor = db.rawQuery(categoriesQuery.toString(), null);
						if (categoryCursor != null) {
							if (categoryCursor.moveToFirst()) {
								while (!categoryCursor.isAfterLast()) {
									// Columns are read by position from c.*, so this depends on
									// the Categories table defining CategoryId, TabName,
									// DisplayName, Description, ImageURL, StartLevel, EndLevel,
									// UnlockedUnits, FreeUnits, Color, OrderIndex in that order.
									Long categoryId = categoryCursor.getLong(0);
									String tabName = categoryCursor.getString(1);
									String displayName = categoryCursor.getString(2);
									String description = categoryCursor.getString(3);
									String imageURL = categoryCursor.getString(4);
									int startLevel = categoryCursor.getInt(5);
									int endLevel = categoryCursor.getInt(6);
									int unlockedUnits = categoryCursor.getInt(7);
									int freeUnits = categoryCursor.getInt(8);
									String color = categoryCursor.getString(9);
									int orderIndex = categoryCursor.getInt(10);
	
									Category category = new Category(categoryId);
	
									category.setTabName(tabName);
									category.setDisplayName(displayName);
									category.setDescription(description);
									category.setImageURL(imageURL);
									category.setStartLevel(startLevel);
									category.setEndLevel(endLevel);
									category.setUnlockedUnits(unlockedUnits);
									category.setFreeUnits(freeUnits);
									category.setHexCategoryColor(color);
									category.setOrderIndex(orderIndex);
	
									categories.add(category);
									categoryCursor.moveToNext();
								}
							}
							// Closing the cursor since we only needed the categories from the query
							categoryCursor.close();
						}

						// The join has no ORDER BY, so categories are attached in the order SQLite
						// returns them; a unit with no link rows gets an empty list.
						UnitMetadata md = new UnitMetadata(id, 
								name, 
								posterUrl, 
								type, 
								level, 
								size,
								isFree,
								sortOrder,
								categories);
						allMd.add(md);
						metadataCursor.moveToNext();
					}
				}
				metadataCursor.close();
			}
			
		}
		finally {
			db.close();
		}
		
		
		return allMd.toArray(new UnitMetadata[]{});
	}

	@Override
	public synchronized void setUnitsMetadata(String version, UnitMetadata[] units) {
		
		// Returns without touching the database when the version matches the stored one, so
		// repeating a call with the same version does nothing.
		if (!version.equals(getCurrentMetadataVersion())) {
			SQLiteDatabase db = getWritableDB();
			this.keepAlive();
			db.beginTransaction();
			try {
				// With null units nothing is written, yet the transaction still commits and the
				// new version is stored afterwards.
				if (units != null) {
					for(UnitMetadata md : units) {
						// Id is left out so the same values serve the update matched by Id; it is
						// added only when the insert path is taken.
						ContentValues unitValues = new ContentValues();
						unitValues.put("Name", md.Name);
						unitValues.put("Type", md.Type);
						unitValues.put("PosterUrl", md.PosterImageUrl);
						unitValues.put("Level", md.LevelText);
						unitValues.put("Version", version);
						unitValues.put("Free", md.Free ? 1 : 0);
						unitValues.put("SortOrder", md.SortOrder);
						unitValues.put("UnitSize", md.UnitSize);
						
						// TODO: Understand why each time we delete all previous linked categories and then add the new ones.
						// Delete previous relation between unit and categories.
						db.delete("UnitsCategories", //the table for delete
								"UnitMetadataId="+md.Id,  //the selections
								null); //the array of strings to replace the "?" 	
						// Old links were removed just above, so afterwards the unit is linked only
						// to the categories in md.Categories.
						for(Category c : md.Categories) {
							ContentValues categoryValues = new ContentValues();
							categoryValues.put("TabName", c.getTabName());
							categoryValues.put("DisplayName", c.getDisplayName());
							categoryValues.put("Description", c.getDescription());
							categoryValues.put("ImageURL", c.getImageURL());
							categoryValues.put("StartLevel", c.getStartLevel());
							categoryValues.put("EndLevel", c.getEndLevel());
							categoryValues.put("UnlockedUnits", c.getUnlockedUnits());
							categoryValues.put("FreeUnits", c.getFreeUnits());
							categoryValues.put("Color", c.getHexCategoryColor());
							categoryValues.put("OrderIndex", c.getOrderIndex());
							
							// Update the existing category.
							final boolean updateCategory = db.update("Categories",
									categoryValues,
									"CategoryId=" + c.getId(),
									null) > 0;
							// If the category doesn't exist (returned 0 rows updated), we add a new row.
							if(!updateCategory) {
								// CategoryId is added only for the insert; the update matches on
								// it in the where clause instead.
								categoryValues.put("CategoryId", c.getId());
								db.insert("Categories", // the table to insert into
									null, /* will not set any of the values to null */
									categoryValues);
							}

							// Add the unit and category to the UnitsCategories table.
							ContentValues unitsCategoriesValues = new ContentValues();
							unitsCategoriesValues.put("UnitMetadataId", md.Id);
							unitsCategoriesValues.put("CategoryId", c.getId());
							db.insert("UnitsCategories", // the table to insert into
									null, /* will not set any of the values to null */
									unitsCategoriesValues);

							// Because existing progress is checked first, a category's
							// CategoriesInfo row is created once and later metadata versions
							// written here never reset it.
							int categoryInfoCount = getCount("CategoriesInfo", "CategoryId = " + c.getId());

							if(categoryInfoCount == 0) {
								// Create a CategoryInfo for the initially unlocked index for the category.
								ContentValues categoryInfoValues = new ContentValues();
								categoryInfoValues.put("CategoryId", c.getId());
								// The level index is zero-based: a category with 3 unlocked units
								// starts at index 2, and 0 unlocked units gives -1.
								categoryInfoValues.put("LevelIndex", c.getUnlockedUnits() - 1);
								categoryInfoValues.put("LevelTimestamp", System.currentTimeMillis());
								db.insert("CategoriesInfo", // the table to insert into
										null, /* will not set any of the values to null */
										categoryInfoValues);
							}
						}
						
						// Update first; zero affected rows means the unit is new, and it is then
						// inserted with its explicit Id and an AverageScore of -1.
						int unitRes = db.update("Units",
								unitValues,
								"Id="+md.Id,
								null);
						
						if (unitRes <= 0) {
							if (mDEBUG) SpLog.w(TAG, "Unable to update unit metadata into SQLite. Result:" + unitRes + ". Will try to insert data...");
							unitValues.put("Id", md.Id);
							unitValues.put("AverageScore", -1);
							long newId = db.insert("Units", null, unitValues);
							if (newId < 0) {
								SpLog.w(TAG, "Unable to insert new unit metadata into SQLite. Result:" + newId);						
							}
							else {
								if (mDEBUG) SpLog.d(TAG, "Inserted new unit metadata. Id: "+newId);
							}
						}
						else {
							if (mDEBUG) SpLog.d(TAG, "Updated unit " + md.Id + " metadata. Rows count: " + unitRes);
						}
					}
					
					if (mDEBUG) SpLog.d(TAG, "Looking for redandant units in units table...");
					// Every unit written above now carries this version, so any row whose Version
					// does not match belongs to a unit absent from the new list and is deleted.
					Cursor unitsToDelete = db.query("Units", 
							new String[] { "Id" },
							"Version NOT LIKE ?", 
							new String[] { version }, 
							null, 
							null,
							null, 
							null);
					if (unitsToDelete != null) {
						if (unitsToDelete.moveToFirst()) {
							while (!unitsToDelete.isAfterLast()) {
								long unitIdToDelete = unitsToDelete.getLong(0);
								if (mDEBUG) SpLog.d(TAG, "Will delete unit "+unitIdToDelete);
								db.delete("Units", 
										"Id="+unitIdToDelete, 
										null);
								unitsToDelete.moveToNext();
							}
						}
						unitsToDelete.close();
					}
				}
				db.setTransactionSuccessful();
			}
			catch (SQLiteException e) {
				// Any SQLite failure ends the transaction without the success mark, so every
				// change in it rolls back before the report exception propagates.
				throw new VelbeTecReportException("Consider re-installing the application.",e);
			}
			finally {
				db.endTransaction();
				db.close();
				this.release();
			}
			// Stored only after the transaction has committed; an SQLiteException above leaves
			// the old version, so the next call writes the units again.
			SharedPreferences.Editor editor = getSharedPreferences().edit();
			editor.putInt("METADATA_ID", 1);		// TODO: Why do we put here the value 1?
			editor.putString("METADATA_VERSION", version);
			editor.commit();
		}
	}

	@Override
	public synchronized void clearUnitsMetadata() {
		// Categories and CategoriesInfo are left intact, so category data and per-category
		// progress survive a clear.
		purgeTables(
			"Units",
			"UnitsCategories"
		);

		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.remove("METADATA_ID")
				.remove("METADATA_VERSION")
				.commit();
	}

    /**
     * Get list of available categories.
     *
     * @return ids of the categories listed in the CategoriesInfo table.
     */
    public List<Long> getAvailableCategories() {
        Cursor categoryCursor = null;
        SQLiteDatabase db = null;
        List<Long> categories = new LinkedList<Long>();

        String query = String.format("Select * From %s;", "CategoriesInfo");
        try {
            db = this.getReadableDB();
            categoryCursor = db.rawQuery(query, null);

            if (categoryCursor != null && categoryCursor.moveToFirst()) {
                do {
                    // Each row contributes the value of its first column; an exception keeps
                    // whatever was collected before it.
                    categories.add(categoryCursor.getLong(0));
                } while (categoryCursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (db != null && db.isOpen())
                db.close();
            if (categoryCursor != null && !categoryCursor.isClosed())
                categoryCursor.close();
        }
        return categories;
    }

    /**
     * Returns the number of done dialogs for the given units.
     * @param units unitIDs to count statistics for.
     */
    public int getNumberOfDoneDialogs(String units) {
	    Cursor categoryCursor = null;
	    SQLiteDatabase db = null;
	    int doneDialogs = 0;

	    // units is pasted after IN as-is, so it must be a parenthesised SQL list: "(1,2,3)" gives
	    // "WHERE UnitId IN (1,2,3)".
	    String query = String.format("Select * From %s WHERE %s IN %s;",
			    "SpeakingSession",
			    "UnitId",
			    units);

	    try {
		    db = this.getReadableDB();
		    categoryCursor = db.rawQuery(query, null);

		    if (categoryCursor != null) {
			    // Each matching SpeakingSession row counts as one done dialog; any exception,
			    // including a malformed units list, leaves 0.
			    doneDialogs = categoryCursor.getCount();
		    }
	    } catch (Exception e) {
	    } finally {
		    if (db != null && db.isOpen()) {
			    db.close();
		    }

		    if (categoryCursor != null && !categoryCursor.isClosed()) {
			    categoryCursor.close();
		    }
	    }

	    return doneDialogs;
    }

	/**
	 * Returns the number of done quizzes for the given units.
	 * @param units unitIDs to count quizzes for.
	 */
	public int getNumberOfDoneQuizes(String units) {
		Cursor categoryCursor = null;
		SQLiteDatabase db = null;
		int doneQuizes = 0;

		// Takes the same units format as getNumberOfDoneDialogs and counts ListeningSession rows
		// instead.
		String query = String.format("SELECT * FROM %s WHERE %s IN %s;",
				"ListeningSession",
				"UnitId",
				units);

		try {
			db = this.getReadableDB();
			categoryCursor = db.rawQuery(query, null);

			if (categoryCursor != null) {
				doneQuizes = categoryCursor.getCount();
			}

		} catch (Exception e) {

		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}

			if (categoryCursor != null && !categoryCursor.isClosed()) {
				categoryCursor.close();
			}
		}

		return doneQuizes;
	}

    /**
     * Returns the number of sentences that have been spoken for the given units.
     * @param units unitIDs to count statistics for.
     */
    public Integer getNumberOfSpokenSentences(String units) {
	    Cursor categoryCursor = null;
	    SQLiteDatabase db = null;
	    int spokenSentences = 0;

	    // SUM collapses the matching rows into one row read through the total alias; sessions with
	    // 5 and 8 sentences give 13.
	    String query = String.format("SELECT SUM(%s) AS %s FROM %s WHERE %s IN %s;",
			    "NumOfSentences",
			    "total",
			    "SpeakingSession",
			    "UnitId",
			    units);

	    try {
		    db = this.getReadableDB();
		    categoryCursor = db.rawQuery(query, null);

		    if (categoryCursor != null && categoryCursor.moveToFirst()) {
			    // If the alias were not found the result would stay 0.
			    int rowNumber = categoryCursor.getColumnIndex("total");

			    if (rowNumber > -1) {
				    spokenSentences = categoryCursor.getInt(rowNumber);
			    }
		    }
	    } catch (Exception e) {
	    } finally {
		    if (db != null && db.isOpen()) {
			    db.close();
		    }

		    if (categoryCursor != null && !categoryCursor.isClosed()) {
			    categoryCursor.close();
		    }
	    }

	    return spokenSentences;
    }

	/**
	 * Returns the number of stars earned for the given units, counting at most 12 per speaking session.
	 * @param units unitIDs to count statistics for.
	 */
	public Integer getNumberOfStarsEarned(String units) {
		Cursor categoryCursor = null;
		SQLiteDatabase db = null;
		int starsEarned = 0;

		// Yields one row per session holding its grade times its sentence count, so the cap below
		// applies per session before summing.
		String query = String.format("SELECT (%s * %s) AS %s FROM %s WHERE %s IN %s;",
				"DialogGrade",
				"NumOfSentences",
				"STARS",
				"SpeakingSession",
				"UnitId",
				units);

		try {
			db = this.getReadableDB();
			categoryCursor = db.rawQuery(query, null);

			if (categoryCursor != null && categoryCursor.moveToFirst()) {
				do {
					int rowNumber = categoryCursor.getColumnIndex("STARS");

					if (rowNumber > -1) {
						double stars = categoryCursor.getDouble(rowNumber);

						// Grade 0.75 with 10 sentences gives 7.5, rounded up to 8; grade 2 with 10
						// gives 20, counted as 12. The compound assignment narrows the double from
						// Math.ceil back to int.
						if (stars > 12) {
							starsEarned += 12;
						} else {
							starsEarned += Math.ceil(stars);
						}
					}
				} while (categoryCursor.moveToNext());
			}
		} catch (Exception e) {

		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}

			if (categoryCursor != null && !categoryCursor.isClosed()) {
				categoryCursor.close();
			}
		}

		return starsEarned;
	}
}
