package net.syronix.finteza.banner;

/**
 * Banner event handler
 */
public interface OnLoadListener {
}
