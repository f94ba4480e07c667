/*
 * Open set of access kinds; Common supplies create, read, update, delete and setAccessControlList.
 */
package com.alvefen.core.credentials;

public interface AccessType {
	
	enum Common implements AccessType {
		create
		,read
		,update
		,delete
		,setAccessControlList
		;
	}
}
