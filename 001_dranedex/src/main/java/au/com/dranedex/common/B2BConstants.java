package au.com.dranedex.common;

/**
 * Stores the common business constant values used in the B2B Process
 */
public class B2BConstants
{
	public static final String LIFESUPPORT_PATTERN = "$LS:<V>$";
	
	public final static int MAX_PRODUCT_CODES_IN_R32  = 3;
	/**
	 * Zero-based CommentLine indexes, so 2 means the third line.
	 */
	public final static int THIRD_COMMENT_LINE = 2;	
	public final static int SECOND_COMMENT_LINE =1;
	public final static int ADDITIONAL_PRODUCT_CODE_FIELD_LENGTH=80;
}
