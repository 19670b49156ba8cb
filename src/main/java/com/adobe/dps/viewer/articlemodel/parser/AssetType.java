package com.adobe.dps.viewer.articlemodel.parser;

/**
 * Enumeration of the possible corresponding component types for asset representations in the article
 * <p>
 *
 */
enum AssetType
{
	/**
	 * Raster media
	 */
	RASTER("raster"),
	/**
	 * PDF document asset
	 */
	PDF("pdf"),
	/**
	 * HTML content asset
	 */
	HTML("web");
	/**
	 * Enum value as printable string
	 */
	private String _name;
	/**
	 * Constructor
	 * <p>
	 */
	private AssetType(String name)
	{
		_name = name;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Enum#toString()
	 */
	public String toString()
	{
		return _name;
	}

	/**
	 * Case insensitive match of a enum value to string. Returns matching type, or throws an IllegalArgumentException
	 * 
	 * @param from
	 * @return the asset type matching the input "from" string. Throws on invalid strings.
	 */
	static AssetType fromString(String from)
	{
		AssetType[] values = values();
		for (AssetType value : values)
		{
			// Matching is against the XML value, not the constant name: "web" and "WEB" give HTML,
			// while "html" throws. A null argument throws NullPointerException.
			if (from.equalsIgnoreCase(value.toString()))
			{
				return value;
			}
		}
		throw new IllegalArgumentException("Unknown asset type");
	}
}
