/*
 * Carries one value for writeTag: a type code plus either an integer or raw bytes.
 */
package app.exif;

class ExifValue {
	int type;
	int value;
	byte[] bytes;
}
