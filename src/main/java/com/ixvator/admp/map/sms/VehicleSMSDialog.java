/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.ixvator.admp.map.sms;

public class VehicleSMSDialog
{
}
