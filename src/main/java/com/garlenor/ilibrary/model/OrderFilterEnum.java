/*
 * Four sort orders: title or date, each ascending or descending.
 */
package com.garlenor.ilibrary.model;

public enum OrderFilterEnum {
    OrderFilter_Title_asc,
    OrderFilter_Title_desc,
    OrderFilter_Date_asc,
    OrderFilter_Date_desc
}
