/*
 * Defines a data class with no fields, methods or behaviour.
 */
package me.dt.libbase.net.retrofit.data;

public class EmptyData {

}
