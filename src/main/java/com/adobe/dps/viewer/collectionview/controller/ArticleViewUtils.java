/*
 * Classifies content elements and sideloaded directories for the article viewer, and works out
 * where an article should open. HTML detection checks a PhoneGap flag first, then an HTML-index
 * manifest, then a single HTML tile, and getDynamicContentHtmlUri resolves its URI in that same
 * order. needsUpdateOperation combines a shell/sideload test with entitlement checks. Those checks
 * read the injected network state and may queue a collection entitlement refresh on the injected
 * executor. The class is marked singleton, and Dagger sets both fields after construction.
 */
package com.adobe.dps.viewer.collectionview.controller;

import android.graphics.Rect;
import android.net.Uri;

import com.adobe.dps.viewer.articlemodel.HtmlAsset;
import com.adobe.dps.viewer.articlemodel.LayoutType;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.ArticleScrollPosition;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.Tile;
import com.adobe.dps.viewer.model.enums.AccessState;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.vo.DynamicContentManifestDescriptor;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ArticleViewUtils {

	/**
	 * Both injected fields are set by member injection after the constructor returns, so they are
	 * still null inside the constructor.
	 */
	@Inject
	BackgroundExecutor _executor;
	
	@Inject
	NetworkUtils _networkUtils;
	
	@Inject
	public ArticleViewUtils()
	{
		
	}
	
	public boolean isHtmlArticle(ContentElement<?> element)
	{
		return isJupiterHtmlArticle(element) || isLegacyHtmlArticle(element);
	}
	
	public boolean isJupiterHtmlArticle(ContentElement<?> element)
	{
		if (!(element instanceof Article)) {
			return false;
		} else{
			Article article = (Article) element;
			// An article served from PhoneGap counts as HTML whatever its manifest says.
			if(article.isServedFromPhoneGap()){
				return true;
			} else{
				DynamicContentManifestDescriptor manifest = ((Article) element).getManifest();
				return manifest!=null && manifest.isHtmlIndexType();			
			}
		}
	}

	
	public boolean isLegacyHtmlArticle(ContentElement<?> element) {
		if (!(element instanceof Article)) 
		{
			return false;
		} 
		else 
		{
			List<Tile> tiles = ((Article) element).getTiles();
			// There must be exactly one tile and it must hold an HtmlAsset; zero tiles or several
			// tiles give false.
			return  tiles.size() == 1 &&
					tiles.get(0).content instanceof HtmlAsset;
		}
	}
	
	public Uri getDynamicContentHtmlUri(DynamicContent content) 
	{
		if(content instanceof Article && ((Article)content).isServedFromPhoneGap())
		{
			// The content href is parsed as is, without resolving it against the content root.
			return Uri.parse(content.getContentHref());
		}
		else 
		{
			DynamicContentManifestDescriptor manifest = content.getManifest();
			if (manifest!=null && "text/html".equals(manifest.indexType)) 
			{
				// The manifest's index file is resolved relative to the content root directory.
				return Uri.fromFile(new File(content.getRoot(), manifest.indexHRef));
			} 
			else if(content instanceof Article) 
			{
				List<Tile> tiles = ((Article) content).getTiles();
				if ((tiles.size() == 1) && (tiles.get(0).content instanceof HtmlAsset)) 
				{
					return Uri.fromFile(new File(content.getRoot(),tiles.get(0).content.source));
				}
			}
		}
		// Null when no rule matches, for example a non-article with no HTML manifest, or an
		// article with two tiles.
		return null;
	}
	
	public DirectoryType getSideloadedDirectoryType(File directory){
		boolean isJupiterArticle = false;
		boolean isFolioArticle = false;
		boolean isCollection = false;
		boolean isSubFolioArticle=false;
	
		
		// listFiles returns null for a non-directory or on an I/O error, which leaves every flag
		// false and gives NONE.
		File[] files=directory.listFiles();
		if(files!=null)
		{
			for(File f :files)
			{
			if(f!=null){

				// Names match case-insensitively, so MANIFEST.XML counts too.
				if("manifest.xml".compareToIgnoreCase(f.getName())==0)
				{
					isJupiterArticle=true;
				
				}
				else if("Folio.xml".compareToIgnoreCase(f.getName())==0)
				{
					isFolioArticle= true;
				
				}
				else if(f.isDirectory()){
				// Only one level of subdirectories is scanned, and a directory is scanned only
				// when its own name is neither marker file.
				File[] files1=f.listFiles();
				if(files1!=null)
				{
			     for(File f1: files1)
			     { 
			    	 if(f1!=null){
			    	 if(isSubFolioArticle==false && 
			    			 "Folio.xml".compareToIgnoreCase(f1.getName())==0)
				   {
					 	     	 isSubFolioArticle=true;
				    	 
				   }
			    	 else if(isCollection==false && 
			    			 "manifest.xml".compareToIgnoreCase(f1.getName())==0)
				   {
			    		 isCollection=true;
				   }
			    	 }
			     }
				}
				}
			}
			}
		}
		
		// A top-level manifest.xml wins. A top-level Folio.xml alone means a single folio. A
		// manifest.xml in any subfolder, or Folio.xml at both levels, means a collection.
		if(isJupiterArticle){
			return DirectoryType.JUPITER_ARTICLE;
		}
		else if(isFolioArticle && !isSubFolioArticle){
			return DirectoryType.FOLIO_ARTICLE;
		}
		else{
			if(isCollection || (isFolioArticle && isSubFolioArticle)) 
			   return DirectoryType.ARTICLE_COLLECTION;
		}
		return DirectoryType.NONE;
		
	}
	public enum DirectoryType
	{
		ARTICLE_COLLECTION,
		FOLIO_ARTICLE,
		JUPITER_ARTICLE,
		NONE
	}

	public boolean needsUpdateOperation(Article article, Collection collection)
	{
		// The synchronous check runs first and may schedule a background refresh for free
		// articles; the entitlement check only runs when it returns true.
		return needsRefresh(article) || (needsSynchronousEntitlementRefresh(collection, article) && needsEntitlementRefresh(article));
	}
	
	public boolean needsRefresh(ContentElement element)
	{
		return element.isShell() && !element.isSideloaded();
	}
	
	public boolean needsEntitlementRefresh(ContentElement element) 
	{
		if(element instanceof Collection){
			// The argument is true when the device is offline.
			return !((Collection)element).isEntitled(!_networkUtils.isOnline());
		} else if(element instanceof Article){
			Article e = (Article) element;
			// Sideloaded articles and free articles never need an entitlement refresh.
			return !e.isSideloaded() && e.getAccessState() != AccessState.FREE && !e.isEntitled(!_networkUtils.isOnline());
		}else{
			throw new IllegalArgumentException("Unexpected ContentElement " + element);
		}
	}
	
	public boolean needsSynchronousEntitlementRefresh(final Collection collection, final Article article) 
	{
		boolean manfiestRefreshRequired = false;
		
		// A collection that already has entitlement needs nothing, so the result is false.
		if (!collection.hasEntitlement()) 
		{
			if (article.getAccessState() == AccessState.FREE) 
			{
				// Free article: refresh the collection's entitlements in the background instead
				DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Asynchronously updating collection entitlements for %s", collection.getId());
				// The refresh runs on the executor; this method returns false at once without
				// waiting for it.
				_executor.execute(new Runnable() 
				{
					@Override
					public void run() 
					{
						collection.refreshEntitlements();
					}
				});
			} 
			else 
			{
				manfiestRefreshRequired = true;
			}
		} 
		
		return manfiestRefreshRequired;
	}
	
	public int calculateArticleOffset(CollectionElement element, Article article, int tilePadding) {
		int articleOffset = 0;
		if (element != null && article != null) {
			// The cast requires the element to hold an ArticleScrollPosition; any other type
			// throws ClassCastException.
			ArticleScrollPosition pos = (ArticleScrollPosition) element.getScrollPosition();
			List<Tile> tiles = article.getTiles();
			if (pos != null && !tiles.isEmpty()) {

				// A HORIZONTAL policy measures tiles by width and left edge; any other policy uses
				// height and top edge.
				boolean verticalLayout = article.getLayoutPolicy() == LayoutType.HORIZONTAL;
				if (pos.getOptions() == ArticleScrollPosition.ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET) {
					double fractionOffset = pos.getFractionOffset();
					int focusIndex;
					if (pos.isPercentage()) {
						int totalTileLength = 0;
						for (Tile t : tiles) {
							Rect r = t.bounds;
							totalTileLength += (verticalLayout ? r.width() : r.height());
						}
						// Example: tile heights 100 and 200 with offset 50 give position 150. Tile
						// 0 leaves 50, and tile 1 leaves -150, so fraction = 50/200 = 0.25 and
						// focusIndex = 1.
						double position = fractionOffset / 100 * totalTileLength;
						int maxIndex = tiles.size();
						focusIndex = -1;
						double fraction = 0;
						for (int ii = 0; ii < maxIndex; ++ii) {
							Rect r = tiles.get(ii).bounds;
							double length0 = (verticalLayout ? r.width() : r.height());
							position -= length0;
							if (position <= 0) {
								fraction = (position + length0) / length0;
								focusIndex = ii;
								break;
							}
						}
						fractionOffset = fraction;
					} else {
						focusIndex = pos.getFocusIndex();
					}
					// -1 means the percentage ran past all tiles, so the position clamps to the
					// start of the last tile. A negative stored index clamps to the first tile.
					if (focusIndex == -1 || focusIndex >= tiles.size()) {
						focusIndex = tiles.size() - 1;
						fractionOffset = 0;
					} else if (focusIndex < 0) {
						focusIndex = 0;
						fractionOffset = 0;
					}
					Rect bounds = tiles.get(focusIndex).bounds;
					// Padding is added only in the height branch, as (focusIndex - 1) *
					// tilePadding. In the example the offset is tile 1's top + 50.
					articleOffset = verticalLayout ?
						bounds.left + (int) Math.round(fractionOffset * bounds.width()) :
						bounds.top + (int) Math.round(fractionOffset * bounds.height())
							+ (focusIndex - 1) * tilePadding;
				} else {
					// Without forced recalculation, the stored pixel offset is used directly.
					articleOffset = pos.getPixelOffset();
				}
			}
		}
		// 0 when either argument is null, when there is no position, or when the article has no
		// tiles.
		return articleOffset;
	}
	
	
}
