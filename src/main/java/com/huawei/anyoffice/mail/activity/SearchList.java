/*
 * Declares an empty class with no fields or methods.
 */
package com.huawei.anyoffice.mail.activity;

public class SearchList
{
}
