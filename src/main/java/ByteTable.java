/**
 * Exposes one shared constant table of sixteen byte values.
 */
interface ByteTable {

	public static final byte[] widths = {
		4,4,4,2,
		4,4,4,4,
		4,10,4,4,
		4,4,4,4, 
	};
}
