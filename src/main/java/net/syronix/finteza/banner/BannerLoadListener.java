/*
 * Type accepted by FintezaBannerView.setOnLoadListener; it declares no methods.
 */
package net.syronix.finteza.banner;

public interface BannerLoadListener {
}
