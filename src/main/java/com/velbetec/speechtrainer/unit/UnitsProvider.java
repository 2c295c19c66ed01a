package com.velbetec.speechtrainer.unit;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velbetec.common.SpLog;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.speechtrainer.AssetsDataAccess;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.downloader.UnitDownloadStatusListener;
import com.velbetec.speechtrainer.downloadmanager.DownloaderService;
import com.velbetec.speechtrainer.strings.StringsManager;
import com.velbetec.speechtrainer.unit.builders.Builder;
import com.velbetec.speechtrainer.unit.builders.Category;
import com.velbetec.speechtrainer.unit.builders.RemoteStringsDownloadItem;
import com.velbetec.speechtrainer.unit.builders.ResourceItemToDownload;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is the main interface by which data units are shared between the {@link DownloaderService} to the UI components
 *
 */
public abstract class UnitsProvider {
	/**
	 * The local folder in which the library is stored locally  
	 */
	public static String getUnitsStoragePath() {
		// The suffix is appended directly, so the configured storage path must end with a
		// separator.
		return TrainerApplication.getConfig().getStoragePath() + "units/";
	}
	
	/**
	 * This class holds additional state information on units that are privately manages by this provider
	 *
	 */
	public class DownloadingUnit extends Unit{
		private Exception mException = null;
		private int mProgress = 0;

		DownloadingUnit(UnitMetadata md) {
			super(md,false,false);
		}
		/**
		 * Sets the current download progress for this unit
		 * @param progress The current progress as a value from 0 to 100
		 */
		synchronized void setProgress(int progress) {
			mProgress = progress;			
		}
		
		/**
		 * This function will be called in case of failure downloading the unit
		 * @param ex The exception causing the failure of the download process
		 */
		void setFailure(Exception ex) {
			mException = ex;
			// A failed download reports zero progress. The exception remains available through
			// getFailureException.
			setProgress(0);
		}
		
		/**
		 * @return The java exception causing the failure of the download process (if any)
		 */
		public Exception getFailureException() {
			return mException;
		}
		
		/**
		 * @return The current downloading progress as a number from 0 to 100
		 */
		public synchronized int getProgress() {
			return mProgress;
		}		
	}
	
	/**
	 * @return The Metadata which describes all available units
	 */
	public abstract UnitMetadata[] getAllUnitMetadata();

	/**
	 * @param type Only overall unit metadata of type {@code type} is returned
	 * @return All available categories to which {@code Type} {@code type} units are being added
	 */
	public abstract List<Category> getCategories(String type);
	
	/**
	 * @param categories Only categories with any of the given category IDs {@code categories} are being returned
	 * @return A collection of categories matching the given IDs 
	 */
	public abstract List<Category> getCategories(Long ... categories);
	/**
	 * @return The Metadata of all units included in the category {@code category}
	 */
	public abstract List<UnitMetadata> getAllUnitMetadata(Category category);	
	/**
	 * @return The category with the ID {@code categoryID}, or null if there is none
	 */
	public abstract Category getCategory(long categoryID);
	
	/**
	 * Initiates a download process for the units associated with {@code categoryID} with Id of {@code unitId}
	 * If there's a current download process already, download will not be reinitiated.
	 * @param unitId The ID of the unit requsted to be downloaded
	 * @param categoryID The categoryID associated with the unit, if there is any.
	 */
	public abstract void  downloadUnit(long unitId, long categoryID);

	/**
	 * Initiates a download process for the unit associated with {@code unitId}
	 * If there's a current download process already, download will not be reinitiated.
	 * @param unitId The ID of the unit requested to be downloaded
	 */
	public abstract void  downloadUnit(long unitId);
	
	
	/**
	 * Downloads the strings for the required locale and unit.
	 * @param unitId the unit for which to download strings
	 * @param runNow the operation to be called after strings are downloaded
	 */
	public abstract void downloadStrings(long unitId, String locale, Runnable runNow);
	
	
	/**
	 * Cancel the downloading of a unit.
	 */
	public abstract void cancelDownloadUnit(long unitId);

	/**
	 * Checks if the {@code unitId} is currently being downloaded by this unit provider instance. When such a unit
	 * is no longer being downloaded, it will be reported on an instance of {@link UnitDownloadStatusListener}
	 * @param unitId the unit ID to check
	 * @return true if the unit is still being downloaded, false otherwise
	 */
	public abstract boolean isUnitDownloading(long unitId);

	/**
	 * @param unitId the unit's id
	 * @return the {@link UnitMetadata} associated with {@code unitId}
	 */
	public abstract UnitMetadata getUnitMetadata(long unitId);
	
	/**
	 * @param unitId the unit's id to check
	 * @return The downloading unit's item if currently downloading it, null otherwise 
	 */
	public abstract DownloadingUnit getUnitAtDownloading(long unitId);
	
	/**
	 * Gets a unit matching the given ID from the library of available units, or null if that unit can't be retrieved.<br/>
	 * Locally stored units which were not read yet are loaded on demand.
	 *  
	 * @param id the unit to retrieve
	 * @return a ready unit ({@code Build}) with all information, or null in case of failure
	 */
	public abstract Unit retreiveReadyUnit(long id);
	
	/**
	 * Deletes all data located in the local device associated with unit {@code unitMetadata}<br/>
	 * A running download of this unit is canceled first.
	 * @param unitMetadata The metadata storing all the details required for the unit to be deleted
	 */
	public abstract void deleteLocalUnitData(UnitMetadata unitMetadata);
	
	/**
	 * Delete all downloaded units.
	 */
	public abstract void deleteDownloadedUnits();

	/**
	 * @return All categories available for units
	 */
	public abstract List<Category> getCategories();
	
	/**
	 * This function should be called by UI components in order to notify the provider of the latest version
	 * of units metadata XML file available on the server.  
	 * @param mdVersion The version of the latest metadata available
	 * 
	 * @throws SAXException 
	 * @throws FailedLmsServiceCallException 
	 * @throws IOException 
	 */
	public abstract void notifyMostRecentMetadataVersion(String mdVersion) throws IOException, FailedLmsServiceCallException, SAXException;
	
	private static UnitsProvider msInstance = null;		
	
	/**
	 * Each call replaces the singleton. getInstance returns null until this has been called.
	 */
	public static void createInstance(UnitsDataStorage localStorage) {
		msInstance = new UnitsProviderImpl(localStorage);		
	}
	
	public static UnitsProvider getInstance() {
		return msInstance;
	}	
	
	private static class UnitsProviderImpl extends UnitsProvider implements UnitDownloadStatusListener {
		private final static String TAG = "SP_ST UnitPrvdr";
		
		private final Map<Long,DownloadingUnit> mDownloadingUnits;
		private final Map<UnitMetadata,Unit> mReadyUnits;
		private final Map<Long,UnitMetadata> mMetadata;
		private final Map<String, Set<UnitMetadata>> mUnitTypeMetaData;
		private final List<Category> mCategories;
		private final Map<Category, List<UnitMetadata>> mCategorizedMetaData;
		private final UnitsDataStorage mSql;
		
		
		private UnitsProviderImpl(UnitsDataStorage sqlStorage) {
			mSql = sqlStorage;
			mDownloadingUnits = new HashMap<Long, DownloadingUnit>();
			mReadyUnits = new HashMap<UnitMetadata, Unit>();
			mMetadata = new HashMap<Long, UnitMetadata>();
			mUnitTypeMetaData = new HashMap<String, Set<UnitMetadata>>();
			mCategories = new ArrayList<Category>();
			mCategorizedMetaData = new HashMap<Category, List<UnitMetadata>>();
			
			// The listener is registered before metadata loads, so download callbacks can arrive
			// during construction.
			DownloaderService.addUnitDownloadStatusListener(this);
			
			//Load all local metadata of supported units
			loadLocalStoredUnitsMetadata();
				
		}
		
		/**
		 * Adds the given metadata to the collections grouped by unit type and by category.
		 * @param md is the Unit Meta data to be added
		 */
		
		private void setCustomCollections(UnitMetadata md)
		{
			// Lowercasing with Locale.US keeps the grouping the same whatever the device locale
			// is.
			String type = md.Type.toLowerCase(Locale.US);
			
			//Collect units metadata according to unit type
			if (mUnitTypeMetaData.containsKey(type)) {
				mUnitTypeMetaData.get(type).add(md);
			}
			else {
				Set <UnitMetadata> metadataSet = new HashSet<UnitMetadata>();
				metadataSet.add(md);
				mUnitTypeMetaData.put(type, metadataSet);
			}
		
		
			//Collect a map of Units metadata categorized by category.
			for(Category c : md.Categories){
				//Add category only in case it is not already in the list
				if (!mCategories.contains(c)) {
					mCategories.add(c);
				}
				
				
				if(mCategorizedMetaData.containsKey(c)){
					List<UnitMetadata> list = mCategorizedMetaData.get(c);
					// Keeps each unit at most once per category, even when metadata is added
					// again.
					if(!list.contains(md)){
						mCategorizedMetaData.get(c).add(md);
					}
				}else{
					List<UnitMetadata> metadataList = new LinkedList<UnitMetadata>();
					metadataList.add(md);
					mCategorizedMetaData.put(c, metadataList );
				}
			}
		}
		
		
		
		
		
		/**
		 * Loads unit details into a ready unit object
		 * @param unitId the id of the unit to load
		 */
		private void loadUnitDetails(long unitId){
			UnitMetadata md = mMetadata.get(unitId);					
			try
			{					
				// A null result means the unit's files are not ready yet. Nothing is cached, so
				// retreiveReadyUnit tries again on the next call.
				Unit unit = Builder.builderObject(md);
				
				if(unit!=null)
				{
					SpLog.d(TAG, "Unit " + md.Id + " parsed! Type:" + unit.getClass().getName());
					mReadyUnits.put(md, unit);
					mMetadata.put(md.Id, md);
					setCustomCollections(md);
				}
				else
				{
					SpLog.e(TAG, "Unit " + md.Id + " failed to be parsed! This is OK, if it is a freshly downloaded unit. Name:" + md.Name);
				}										
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				SpLog.e(TAG, "Failed to parse local stored unit at " + md.getStoragePath() + ": " + ex.getMessage(),ex);
				SpLog.i(TAG, "Deleting stored files (from: "+md.getStoragePath() + "...");
				// Any parse exception deletes the unit's whole local directory, so the unit must
				// be downloaded again.
				AssetsDataAccess.deleteFile(md.getStoragePath());
			}
		}				
	  
		@Override
		public synchronized void onUnitDownloadProgressTick(long unitId, int progress) {
			if (mDownloadingUnits.containsKey(unitId)) {
				mDownloadingUnits.get(unitId).setProgress(progress);
			}
		}

		@Override
		public synchronized void onUnitDownloadFailed(long unitId, Exception exception) {
			if (mDownloadingUnits.containsKey(unitId)) {
				mDownloadingUnits.get(unitId).setFailure(exception);
				SpLog.w(TAG, "Download progress: unit " + unitId + " downloading failed!");
			}
		}

		@Override
		public synchronized void onUnitDownloaded(long unitId) {			
			
			if (mDownloadingUnits.containsKey(unitId)) {
				// Progress is set to 100 before removal, so anyone still holding this
				// DownloadingUnit sees completion.
				mDownloadingUnits.get(unitId).setProgress(100);
				mDownloadingUnits.remove(unitId);				
			}
			
			if (mReadyUnits.containsKey(mMetadata.get(unitId))) {
				mReadyUnits.remove(mMetadata.get(unitId));				
			}
			
			loadUnitDetails(unitId);
		}

		@Override
		public synchronized void onUnitDownloadCanceled(long unitId) {
			if (mDownloadingUnits.containsKey(unitId)) {
				mDownloadingUnits.get(unitId).setProgress(0);
				mDownloadingUnits.remove(unitId);
			}
		}
		
	
		@Override
		public synchronized UnitMetadata[] getAllUnitMetadata() {
			
			ArrayList<UnitMetadata>sorted = new ArrayList<UnitMetadata>(mMetadata.values());
			Collections.sort(sorted,new Comparator<UnitMetadata>() {
				@Override
				public int compare(UnitMetadata lhs, UnitMetadata rhs) {
					//Free units first, then by level and sort order
					if(lhs.Id == rhs.Id) return 0;
					if(lhs.Free && !rhs.Free) return -1;
					if(!lhs.Free && rhs.Free) return 1;
					int levelDiff = lhs.Level - rhs.Level;
					if(levelDiff != 0) return levelDiff;
					return lhs.SortOrder - rhs.SortOrder;
				}
			});
			
			SpLog.d(TAG, "Have "  + sorted.size() + " units to return.");
				
			return sorted.toArray(new UnitMetadata[]{});						
		}
		
		@Override
		public synchronized void downloadUnit(long unitId) {
			//Download without an associated category
			downloadUnit(unitId, 0);
		}
		
		@Override
		public synchronized void downloadUnit(final long unitId, final long categoryID) {
			final UnitMetadata md = mMetadata.get(unitId);
			if (mDownloadingUnits.containsKey(unitId) || mReadyUnits.containsKey(md))
				return;
				
			final DownloadingUnit unit = new DownloadingUnit(md);
			// The entry is registered before the thread starts, so repeated calls for this id
			// return early.
			mDownloadingUnits.put(md.Id,unit);
						
			Thread dl = new Thread() {
				@Override
				public void run() {
					try {
						String url = TrainerApplication.getLmsConnector().getUnitZipUrl(unitId, categoryID);
						
						SpLog.d(TAG, "Got '" + url + "' as unit source url.");
						
						// Prepares a Looper on this freshly created thread before calling the
						// downloader. Looper.prepare throws if the thread already has one, which a
						// new Thread never does.
						Looper.prepare();						
						TrainerApplication.getDownloader().addUnitForDownload(md.Id, url);
					}
					catch (Exception e) {
						// A failure keeps the entry in mDownloadingUnits and stores the exception
						// on it. Later downloadUnit calls for this id therefore return early.
						onUnitDownloadFailed(unitId, e);
					}
				}
			};
			
			dl.start();
			
		}
		
		@Override
		public void downloadStrings(final long unitId, final String locale, final Runnable callback) {
			SpLog.i(TAG, "Downloading strings for unit: " + unitId);
			new AsyncTask<Void, Void, Void>() {
				private boolean mFailed = false;
				@Override
				protected Void doInBackground(Void... arg0) {
					final RemoteStringsDownloadItem strings = new RemoteStringsDownloadItem(locale, unitId);
					try {
						String output = Builder.readTextFromRemoteLocation(URI.create(strings.getUrl()));
						strings.setDownloadResult(output);
						StringsManager strMgr = StringsManager.getInstance(locale);
						for(ResourceItemToDownload.Resource res : strings.getResourcesValues()){
							strMgr.onStringResourceAvailable(unitId, res.Id, res.Value);
						}
					}
					catch (IOException e){
						// The retry is scheduled 5 seconds after this task ends, without holding
						// the executor. The callback runs only once the strings are ready.
						SpLog.e(TAG, "Couldn't download %s. Will retry later...", e, strings.getUrl());
						mFailed = true;
					}
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					if (mFailed) {
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								UnitsProviderImpl.this.downloadStrings(unitId, locale, callback);
							}
						}, 5000);
						return;
					}
					if (callback != null) {
						// onPostExecute runs on the UI thread, so the callback may touch views.
						callback.run();
					}
				}
			}.execute();
		}
		
		@Override
		public synchronized void cancelDownloadUnit(long unitId) {
			final UnitMetadata md = mMetadata.get(unitId);
			if (mDownloadingUnits.containsKey(md.Id)) {
				TrainerApplication.getDownloader().cancelUnitDownload(md.Id);
				
				SpLog.d(TAG, "Removing downloading unit from UnitsProvider lists");
				mDownloadingUnits.remove(md.Id);
			} else {
				SpLog.w(TAG, "A call for cancelDownloadUnit was done on a unit which is not in Download state");
			}
		}

		@Override
		public synchronized boolean isUnitDownloading(long unitId) {
			return mDownloadingUnits.containsKey(unitId);
		}
		@Override
		public synchronized UnitsProvider.DownloadingUnit getUnitAtDownloading(long  unitId) {
			final UnitMetadata md = mMetadata.get(unitId);
			return (mDownloadingUnits.containsKey(md.Id)?mDownloadingUnits.get(md.Id):null);
		}
		

		@Override
		public synchronized Unit retreiveReadyUnit(long id) {
			UnitMetadata md = mMetadata.get(id);
			if(md == null)
				return null;
			
			//Lazily load locally stored units
			if (md.isLocallyStoredUnit() && !mReadyUnits.containsKey(md)) {
				SpLog.d(TAG, "Lazy reading unit " + md.Id + " data from " + md.getStoragePath());
				loadUnitDetails(id);
			}
			
			return mReadyUnits.get(md);
		}

		@Override
		public synchronized void deleteLocalUnitData(UnitMetadata unitMetadata) {
			
			SpLog.i(TAG, "About to delete unit " + unitMetadata.Id+" aka "+unitMetadata.Name);
			
			// The download is cancelled before the cached entries and files are removed, so an
			// active download cannot rewrite the files afterwards. The metadata stays, so the unit
			// is still listed.
			TrainerApplication.getDownloader().cancelUnitDownload(unitMetadata.Id);
			mDownloadingUnits.remove(unitMetadata.Id);
			mReadyUnits.remove(unitMetadata);
						
			//Delete the local stored data of this unit (what was generated once unzipped)
			if (unitMetadata.isLocallyStoredUnit()) {
				AssetsDataAccess.deleteFile(unitMetadata.getStoragePath());
			}
		}
		
		private void onUnitMetadataAvailable(UnitMetadata[] unitsMetaData, String mdVersion) {
			
			Map<Long,UnitMetadata> newMap = new HashMap<Long,UnitMetadata>(); 
			
			// The category collections are rebuilt from the new list. mMetadata is replaced only
			// after the loop.
			mCategories.clear();
			mCategorizedMetaData.clear();
			
			for (UnitMetadata newMd : unitsMetaData) {
				newMap.put(newMd.Id, newMd);
				setCustomCollections(newMd);
				
				File mdImageFile = new File(newMd.getStoragePath(), newMd.PosterImage);
				
				// Removes locally cached poster images for every unit in the new metadata.
				if(mdImageFile!=null&&mdImageFile.exists()){mdImageFile.delete();}
			}
			for(Category c : mCategories)
			{
				File categoryImageFile = new File(Category.getCategoryMetadataFolderPath(), c.getId()+".jpg");
				// Same for the cached image of each category, stored as <id>.jpg.
				if(categoryImageFile!=null&&categoryImageFile.exists()){categoryImageFile.delete();}
			}
			
			mMetadata.clear();
			mMetadata.putAll(newMap);	
			
			//Update the info in the local storage layer
			mSql.setUnitsMetadata(mdVersion, unitsMetaData);
		}
		
		
		@Override
		public synchronized UnitMetadata getUnitMetadata(long unitId) {
			final UnitMetadata md = mMetadata.get(unitId);
			if(md == null)
			{
				SpLog.e(TAG, "There is no unit with ID: "+unitId);
			}
			
			return md;
		}

		@Override
		public void notifyMostRecentMetadataVersion(String metadataVersion) throws IOException, FailedLmsServiceCallException, SAXException {
			if (metadataVersion != null)
			{
				String knownMdVersion = mSql.getCurrentMetadataVersion(); 
				
				SpLog.d(TAG, "Got notification about Metadata version: " + metadataVersion+", while I have "+knownMdVersion);
				// A null version is ignored. A reload happens only when the version differs from
				// the stored one, and the stored version changes only after a successful reload
				// has been persisted by onUnitMetadataAvailable.
				if (!knownMdVersion.equals(metadataVersion))
				{
					SpLog.i(TAG, "New metadata is available in the server (version " + metadataVersion + "). Asking for URL...");						
						
					// Order matters: the reload writes the new metadata to mSql, and the call
					// below then rebuilds every in-memory map from mSql, replacing what the reload
					// put there.
					reloadMetadataFromLms(metadataVersion);
										
					//re-trigger a loading of locally stored units metadata - as some of this data
					//may be already obselete 
					loadLocalStoredUnitsMetadata();
				}
			}
		}
	
		//Loading all local metadata of supported units
		private synchronized void loadLocalStoredUnitsMetadata()
		{
			try
			{
				// If storage throws, the maps are left untouched and the exception still
				// propagates. The finally block still adds the hard-coded units.
				UnitMetadata[] mds = mSql.getAllUnitsMetadata();
				mMetadata.clear();
				mCategories.clear();
				mCategorizedMetaData.clear();
				
				for(UnitMetadata md:mds)
				{			
					mMetadata.put(md.Id, md);
					setCustomCollections(md);					
				}												
			}
			finally
			{
				
				List<UnitMetadata> hardCodedUnits=new ArrayList<UnitMetadata>();
				
				//Collect the hard-coded units, even though they are not part of the stored metadata
				completeMetadataListWithHardCodedUnits(hardCodedUnits);					
										
				//Add the hard-coded units which are missing from the stored metadata
				for(UnitMetadata md:hardCodedUnits)
				{
					// A stored entry wins over a hard-coded one with the same id. Hard-coded units
					// go into mMetadata only, not into the type or category collections.
					if(!mMetadata.containsKey(md.Id))
						mMetadata.put(md.Id, md);				
				}
			}											
		}
		
		private void writeNewDataToFile(String fileName, String content) {
			try {
				
				// Passing false overwrites any earlier file instead of appending to it.
				FileWriter fw = new FileWriter(fileName,false);
				try {
					fw.write(content);
				} finally {
					fw.close();
				}
				
				}
				catch(IOException ioe) {
				System.err.println("IOException: " + ioe.getMessage());
				}
		}
		private void reloadMetadataFromLms(String metadataVersion) throws IOException, FailedLmsServiceCallException, SAXException {
			String xml = TrainerApplication.getLmsConnector().getMetadataListXml();
			
			String metadataFileName = UnitMetadata.getUnitsMetadataFolderPath()+"UnitsMetadata.xml";
			
			// The raw server XML is written before parsing, so the file holds the response even
			// when parsing later fails. A write failure is only printed and parsing continues.
			writeNewDataToFile(metadataFileName, xml);
			
			List<UnitMetadata> unitsMetaData = new ArrayList<UnitMetadata>();
			
		
			//Parse the reloaded metadata
			DocumentBuilderFactory factory =
			DocumentBuilderFactory.newInstance();
			 
			try {
			 
			DocumentBuilder builder;
			 
			builder = factory.newDocumentBuilder();
			//Never resolve external entities of the server response
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Returning an empty source makes every external entity or DTD reference
					// expand to nothing instead of being read from a file or the network.
					return new InputSource(new StringReader(""));
				}
			});
			Document dom = builder.parse(new ByteArrayInputStream(xml.getBytes("utf-8")));
			 
			Element root = dom.getDocumentElement();
			 
			
			//Start by checking for categories
			NodeList categoryNodes = root.getElementsByTagName("Category");		
			synchronized (this) {
			mCategories.clear();
			if (categoryNodes != null && categoryNodes.getLength() > 0)
			{
				SpLog.d(TAG, "Found " + categoryNodes.getLength() + " category items in server response.");
				
				for (int i = 0; i < categoryNodes.getLength(); i++)
				{					
					Element categoryNode = (Element) categoryNodes.item(i);
										
					Long id =null;
					// An empty or missing id attribute yields a Category with a null id.
					if (!TextUtils.isEmpty(categoryNode.getAttribute("id"))) {
						id = Long.valueOf(categoryNode.getAttribute("id"));
					}
					Category c = new Category(id);
					
					c.setTabName(categoryNode.getAttribute("tabName"));  
					c.setDisplayName(categoryNode.getAttribute("displayName")); 
					c.setDescription(categoryNode.getAttribute("description")); 
					c.setImageURL(categoryNode.getAttribute("imageUrl")); 										
					// DOM getAttribute returns an empty string for a missing attribute, so a
					// missing or non-numeric startLevel, endLevel, unlockedUnits or freeUnits
					// throws NumberFormatException to the caller.
					c.setStartLevel(Integer.parseInt(categoryNode.getAttribute("startLevel")));
					c.setEndLevel(Integer.parseInt(categoryNode.getAttribute("endLevel")));
					c.setUnlockedUnits(Integer.parseInt(categoryNode.getAttribute("unlockedUnits")));
					c.setFreeUnits(Integer.parseInt(categoryNode.getAttribute("freeUnits")));
					c.setHexCategoryColor(categoryNode.getAttribute("color"));
					// The category's position in the server response becomes its display order,
					// used by getCategories(String).
					c.setOrderIndex(i);
					
					if (!mCategories.contains(c)) {
						mCategories.add(c);						
					}
					
					//Get all metadata elements which belong to this category
					NodeList mdNodes = categoryNode.getElementsByTagName("UnitMetadata");
					for (int j = 0; j < mdNodes.getLength(); j++)
					{
						Element mdNode = (Element) mdNodes.item(j);
						
						long mdId = Long.parseLong(mdNode.getAttribute("unitId"));
						
						UnitMetadata finalMd = null;
						//Check if this unit metadata was already parsed. If not - parse it now
						for (UnitMetadata umd : unitsMetaData) {
							if (umd.Id == mdId) {
								finalMd = umd;
								break;
							}
						}
												
						if (finalMd == null) {
							//Create a unit metadata item based on that node							
							finalMd = new UnitMetadata(mdNode);
							
							SpLog.d(TAG,"Got unit metadata from server: id:" + finalMd.Id + " name:" + finalMd.Name);
							unitsMetaData.add(finalMd);						
						} 
						
						//The same metadata item may be referred from multiple categories
						finalMd.Categories.add(c);						
					}
				}
			} 
			else //No categories in the response
			{
				//Getting all metadata items directly				 
				NodeList mdNodes= root.getElementsByTagName("UnitMetadata");
				// Flat layout: units come without categories, so the category collections stay
				// empty.
				SpLog.d(TAG, "Found " + mdNodes.getLength() + " metadata items in server response.");
				
				for(int i=0; i<mdNodes.getLength(); i++)
				{						
					Element node = (Element) mdNodes.item(i);
					
					//Creating a unit metadata item based on that node							
					UnitMetadata md = new UnitMetadata(node);
					
					SpLog.d(TAG,"Got unit metadata from server: id:" + md.Id + " name:" + md.Name);
					unitsMetaData.add(md);				
				}
			}						
			
			for(UnitMetadata unitMetadata : unitsMetaData)
			{
				mMetadata.put(unitMetadata.Id, unitMetadata);
			}
			
			// The hard-coded units reach mMetadata only through onUnitMetadataAvailable, because
			// this runs after the loop above.
			completeMetadataListWithHardCodedUnits(unitsMetaData);
			
			onUnitMetadataAvailable(unitsMetaData.toArray(new UnitMetadata[]{}), metadataVersion);
			}
												
			} 
			catch (ParserConfigurationException e) {
				//Should never happen, we created the document builder from a factory
				SpLog.e(TAG,"Failed creating newDocumentBuilder from factory. ****SHOULD NEVER HAPPEN****",e);									
			}			
						
		}
		
		
		private void completeMetadataListWithHardCodedUnits(List<UnitMetadata> unitsMetaData)
		{
			File welcomeUnit = new File(UnitMetadata.calcualteUnitStoragePath(0), "poster_0.jpg");
			// The welcome unit, id 0, is listed only while its poster file exists locally.
			if(welcomeUnit.exists())
			{
				//Add the welcome unit when its poster is stored locally
				unitsMetaData.add(new UnitMetadata(0,  
											   "Welcome",
											   UnitMetadata.calcualteUnitStoragePath(0)+"poster_0.jpg", 												   
											   "Welcome", 
											   "None",
											   0,
											   true,
											   0));
			}
			// The branding may add, remove or change entries in the list.
			TrainerApplication.getBranding().customizeUnitsMetadataList(unitsMetaData);
		}

		@Override
		public List<Category> getCategories(){
			// Returns the live internal list, which a metadata reload clears and refills.
			return mCategories;
		}

		@Override
		public synchronized List<Category> getCategories(String unitType) {
			List<Category> typedCategories = new LinkedList<Category>();
			
			for(Category category : mCategories)
			{
				List<UnitMetadata> metadataList = mCategorizedMetaData.get(category);
				for(UnitMetadata md : metadataList)
				{
					// Type is compared exactly here, while mUnitTypeMetaData uses the lowercased
					// type.
					if(md.Type.equals(unitType) && !typedCategories.contains(category)){
						typedCategories.add(category);
					}
				}
			}
			Collections.sort(typedCategories, new Comparator<Category>(){
				@Override
				public int compare(Category lhs, Category rhs) {
					// Sorts by the position each category had in the server response.
					return lhs.getOrderIndex() > rhs.getOrderIndex() ? 1 : (lhs.getOrderIndex() < rhs.getOrderIndex() ? -1 : 0);
				}});
			
			return typedCategories;
		}

		@Override
		public synchronized List<Category> getCategories(Long... categories) {
			List<Category> allCategories = new ArrayList<Category>();
			for (Long id : categories) {
				Category c = getCategory(id);
				if (c != null)
					allCategories.add(c);
			}
			return allCategories;
		}

		@Override
		public synchronized Category getCategory(long categoryID) {
			
			for (Category category : mCategories) {
				if(category.getId() == categoryID)
					return category;
			}
				return null;
		}

		@Override
		public synchronized List<UnitMetadata> getAllUnitMetadata(Category category) {
			List<UnitMetadata> mds = mCategorizedMetaData.get(category);
			if(mds!=null)
			{
				// Sorts the stored list in place and returns it as is, not a copy.
				Collections.sort(mds, new Comparator<UnitMetadata>() {
					@Override
					public int compare(UnitMetadata lhs, UnitMetadata rhs) {
						return lhs.SortOrder-rhs.SortOrder;
					}
				});
			}
			return mds;
		}
		
		@Override
		public synchronized void deleteDownloadedUnits(){
			UnitMetadata[] unitsMetadata = getAllUnitMetadata();
			for (int i = 0; i < unitsMetadata.length; i++) {
				UnitMetadata md = unitsMetadata[i];
				if (md.isLocallyStoredUnit()) {
					// The built unit is dropped from mReadyUnits along with its files.
					mReadyUnits.remove(md);
					AssetsDataAccess.deleteFile(md.getStoragePath());
				}
			}
		}				
	}	
}
