/*
 * Names the filters a component search can select.
 */
package com.wellalin.pollingsystem.db;

public enum DeviceComponentRecSearchKey {All,ByText,ByAssetClass,ByCondition,ByConditionIsUnusable,ByAttachedTo,ByWithCurrentScan,BySerialNumbers,ByHasKey,ByHasShelf}
