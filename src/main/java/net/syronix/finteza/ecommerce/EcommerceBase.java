/*
 * Declares an empty abstract type with no state or behavior.
 */
package net.syronix.finteza.ecommerce;

public abstract class EcommerceBase {
}
