package com.fenvetra.paclet.extension;

/**
 * Abstract representation of a PacletInfo Extension that has an associated link base.
 */
public abstract class LinkableExtension extends Extension
{
	/**
	 * Get the link base associated with this extension.
	 *
	 * @return extension's linkbase association
	 */
	public abstract String getLinkBase();
}
