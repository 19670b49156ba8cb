/*
 * Chooses an image URL from down-sampled variants for a requested display size. The constructor
 * takes the default href, an optional pixel width and height, and a map from size to href, kept in
 * a TreeMap so sizes are visited in ascending order. getHrefForSize turns each size key into a
 * width and height using the aspect ratio and returns the first variant covering the request, or
 * else the default. Custom serialization writes a version and the fields but not the cached ratio,
 * which is recomputed on first use after reading.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.vo.DownSamplesLinkDescriptor;
import com.adobe.dps.viewer.model.vo.LinkDescriptor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * @title Holds the details related to down sampled images.
 * 
 */
public class DynamicSizedImageHref implements Serializable {

    private static final long serialVersionUID = 1L;

    private String _defaultHref = null;
    
    public static String WIDTH = "width";

    public static String HEIGHT = "height";

    /**
     * -1 means no size was supplied; the ratio then stays 1 and the image does not count as
     * landscape.
     */
    private int _width = -1;

    private int _height = -1;

    private Map<Integer, String> _downSampledList = new TreeMap<Integer, String>();

    /**
     * Cached aspect ratio, not serialized. Field initializers do not run during deserialization,
     * so it comes back null and is recomputed.
     */
    private Float _ratio = null;

    @SuppressWarnings({"rawtypes", "unchecked"})
    public DynamicSizedImageHref(LinkDescriptor linkDescriptor) {

    	_defaultHref = linkDescriptor.href;

        final Map<String, Object> dataObject = linkDescriptor.otherData;

        // Both dimensions are required, and each value must be a numeric string or the cast or
        // parseInt throws.
        if(dataObject != null &&
                dataObject.containsKey(WIDTH) && 
                dataObject.containsKey(HEIGHT)){

            _width = Integer.parseInt((String) linkDescriptor.otherData.get(WIDTH));
            _height = Integer.parseInt((String) linkDescriptor.otherData.get(HEIGHT));
        }

        final DownSamplesLinkDescriptor downSamplesDescriptor = linkDescriptor.downSamplesDescriptor;

        if(downSamplesDescriptor != null && !downSamplesDescriptor.downSamples.isEmpty()) { //We have the down sampled URLs

            for(Map.Entry entrySet :downSamplesDescriptor.downSamples.entrySet()) {

                ((Map) _downSampledList).put(entrySet.getKey(), entrySet.getValue());
            }
        }
    }

    /**** custom serialization methods ****/
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The version is written first so readObject can tell formats apart.
        final long version = 1;
        out.writeLong(version);
        out.writeObject(_defaultHref);
        out.writeInt(_width);
        out.writeInt(_height);
        out.writeObject(_downSampledList);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        @SuppressWarnings("unused")
        // The version we're reading from a disk
        final long version = in.readLong(); 
        // By default the same version we can read from a disk
        // Here it is possible code to do backwards compatibility
        _defaultHref = (String) in.readObject();
        _width = in.readInt();
        _height = in.readInt();
        _downSampledList = (TreeMap<Integer, String>) in.readObject();
    }

    public String getDefaultHref() {

        return _defaultHref;
    }

    /** Gets the most appropriate href for the image sized provided.
     * 
     * @param maxWidth
     * @param maxHeight
     * @param optimizationPercent
     * @return The default href if unable to determine a resolvable href corresponding to the image sizes requested.
     */
    public String getHrefForSize(int maxWidth, int maxHeight, float optimizationPercent) {
    	// For example, 1000x800 at 0.5 becomes 500x400.
    	int optimizedWidth = Math.round(maxWidth * optimizationPercent);
    	int optimizedHeight = Math.round(maxHeight * optimizationPercent);
    	
    	DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Requesting URL value to get image with width: %d height: %d optimizedPercent: %.2f", maxWidth, maxHeight, optimizationPercent);
    	DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Looking for image with optimizedWidth: %d optimizedHeight %d", optimizedWidth, optimizedHeight);
        for(Map.Entry<Integer, String> entrySet: _downSampledList.entrySet()) {
        	int secondWidth;
        	int secondHeight;
            
        	// A size key is the width for landscape images and the height otherwise. For a
        	// 2000x1000 image (ratio 2.0) and a request of 800x600, key 512 gives 512x256 and key
        	// 1024 gives 1024x512, both rejected. Key 2048 gives 2048x1024, which is returned.
        	if (isImageLandscape()) {
                // Based on calculation (secondHeight = secondWidth*height/width) 
            	// and (secondWidth = secondHeight *width /height)
            	// we directly use entrySet.getKey() to reduce calculation while keeping a same ratio.
            	secondWidth = entrySet.getKey();
            	secondHeight = (int) (entrySet.getKey() / getImageRatio());
            	          
             }else {
            	 secondWidth = (int) (entrySet.getKey() * getImageRatio());
            	 secondHeight = entrySet.getKey();
             }
            	

             if ((secondWidth >= optimizedWidth )  &&  (secondHeight >= optimizedHeight)) {
            	 
            	 DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Found image size that fits our criteria: %dx%d", secondWidth, secondHeight);
            	 
            	 
                 return entrySet.getValue();
             }       
             else {
            	 DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Rejecting image size: %dx%d", secondWidth, secondHeight);
             }

        }

        // we couldn't find an optimal resource to resolve to...just return the default.
        DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Could not find an optimal image so just going with the default.");

        return _defaultHref;
    }

    /**
     * The default href comes first, then the variants in ascending size order.
     */
    public  List<String> getHrefsForAllSizes() {
        final List<String> allHrefs = new ArrayList<String>(_downSampledList.size()+1);

        allHrefs.add(_defaultHref);

        final List<String> downSampledHrefs = new ArrayList<String>(_downSampledList.values());

        allHrefs.addAll(downSampledHrefs);
        return allHrefs;
    }

    @Override
    public String toString() {
        String infoString =  "Size : " + _width + "x" + _height + "\nDefault : " + _defaultHref;

        for (Map.Entry<Integer, String> entrySet: _downSampledList.entrySet()) {
            infoString = infoString.concat("\n" + entrySet.getKey() +" : " + entrySet.getValue());
        }

        return infoString;
    }

    /**
     * Width over height when both are positive, otherwise 1; computed once and cached.
     */
    private float getImageRatio() {
        if (_ratio == null) {
        	_ratio = 1.0f;
            if (_width > 0 && _height > 0) {
                _ratio = (float)_width / _height;
            }
        }
        return _ratio;
    }
    
    /**
     * Square images count as not landscape, so their size key is read as the height.
     */
    private boolean isImageLandscape() {
    	
    	return _width >_height ? true : false;
    }
}
