/*
 * Holds fixed values as public static fields: sizes, table and column names, string keys, command
 * and type labels, and header byte arrays. Other code reads them directly by class name.
 * DatabaseHelper builds its six tables from the *_TABLE and *_COLUMN names here. Changing a column
 * value therefore changes the schema of newly created databases but not of databases that already
 * exist on a device. Several sizes are built from one another, so changing a base value moves
 * every size derived from it.
 */
package app.config.constants;

public class Constants {

    public static final int SIZE_2   = 2;
    /**
     * SIZE_2_B and SIZE_4_B are defined as SIZE_2 and SIZE_4_A, so they always equal them, and
     * changing the base changes both.
     */
    public static final int SIZE_2_B = SIZE_2;

    public static final int SIZE_4_A = 4;
    public static final int SIZE_4_B = SIZE_4_A;

    /**
     * Derived sizes work out as SIZE_8 = 2 * 4 = 8, SIZE_56 = 7 * 8 = 56 and SIZE_112 = 2 * 56 =
     * 112. A change to SIZE_4_A carries through all three; for example, 5 would give 10, 70 and
     * 140.
     */
    public static final int SIZE_8   = 2 * SIZE_4_A;
    public static final int SIZE_6   = 6;
    /**
     * This is a text column of the sgut_pcbpid_info table that DatabaseHelper creates.
     */
    public static final String PCBP_BYTE_INFO_COLUMN = "pcbp_byte_info";

    public static final int SIZE_56  = 7 * SIZE_8;
    public static final int SIZE_112 = 2 * SIZE_56;

    public static final int SIZE_10 = 10;
    public static final String PROD_REVISION_COLUMN = "prod_revision";
    public static final String PCB_ID_COLUMN = "pcb_id";
    /**
     * id is the autoincrement key of the category table, and the next three names are its other
     * columns. isselected is stored as an integer, while the name and type are text.
     */
    public static final String ID_COLUMN = "id";
    public static final String CATEGORY_NAME_COLUMN = "categoryname";
    public static final String CATEGORY_TYPE_COLUMN = "categorytype";
    public static final String IS_SELECTED_COLUMN = "isselected";

    /**
     * These are the sgut_customer columns in CREATE order. DatabaseHelper.findCustomerCode reads
     * customer_code by position 3, so it must stay the fourth column in that statement.
     */
    public static final String CUSTOMER_ID_COLUMN = "customer_id";
    public static final String CUSTOMER_NAME_COLUMN = "customer_name";
    public static final String CUSTOMER_PASSWORD_COLUMN = "customer_password";
    public static final String CUSTOMER_CODE_COLUMN = "customer_code";

    public static final String DEVICE_MAP        = "DEVICE MAP";
    /**
     * sgut_alternative_name is keyed by prod_id and stores one file_type_sequence per product.
     */
    public static final String ALTERNATIVE_NAME_TABLE   = "sgut_alternative_name";
    public static final String FILE_TYPE_SEQUENCE_COLUMN = "file_type_sequence";
    /**
     * This holds the same string as FILE_TYPE_SEQUENCE_COLUMN, so both constants name the same
     * column text wherever either is used.
     */
    public static final String ALT_FILE_TYPE_SEQUENCE_COLUMN = "file_type_sequence";

    public static final String FILETYPE_INFO_TABLE   = "sgut_filetype_info";
    public static final String FILE_TYPE_NAME_COLUMN = "file_type_name";
    public static final String FILE_TYPE_EXTENSION_COLUMN = "file_type_extension";

    /**
     * Sr_no is the autoincrement key in sgut_pcbpid_info, sgut_release and sgut_filetype_info.
     * prod_id appears in the first two tables and in sgut_alternative_name.
     */
    public static final String PCBPID_INFO_TABLE = "sgut_pcbpid_info";
    public static final String SR_NO_COLUMN = "Sr_no";
    public static final String PROD_ID_COLUMN = "prod_id";

    public static final String RELEASE_TABLE = "sgut_release";
    /**
     * This column is created as an integer, unlike the text prod_revision column of
     * sgut_pcbpid_info, so the two revisions sort and compare differently in SQL.
     */
    public static final String RELEASE_FILE_REVISION_COLUMN = "release_file_revision";

    public static final String CATEGORY_TABLE = "category";

    /**
     * Two constants are declared on this one line.
     */
    public static final String ENGINE_SR_NO_CHAR = "Engine Sr No char"; public static final String DUMMY_PACKET = "DummyPkt";

    public static final String CUSTOMER_TABLE = "sgut_customer";

    /**
     * END_MARKER includes both vertical bars, so text only matches it when all five characters are
     * present.
     */
    public static final String F0_MARKER = "f0";
    public static final String FF_MARKER = "ff";
    public static final String S8_MARKER = "S8";
    public static final String END_MARKER  = "|END|";
    public static final String REVISION_KEY = "Revision";

    public static final String METHOD_GET_SEQUENCE = "getSequence";
    public static final String METHOD_GET_PRODUCT_PCB = "getProductPcb";
    public static final String METHOD_GET_CATEGORY_NAME = "getCategoryName";
    public static final String METHOD_GET_DISPLAY_NAME = "getDisplayName";
    public static final String METHOD_GET_ALL_RELEASE = "getAllRelease";
    public static final String METHOD_GET_CUSTOMER_DETAILS = "getCustomerDetails";
    public static final String METHOD_DOWNLOAD_RELEASE = "downloadRelease";

    public static final String CMD_FLASH_FIRMWARE           = "FLASH_FIRMWARE_COMMAND";
    public static final String CMD_FLASH_CFGC               = "FLASH_CFGC_COMMAND";
    public static final String CMD_FLASH_CFGZ_STRING_DATA   = "FLASH_CFGZ_STRING_DATA_COMMAND";
    public static final String CMD_FLASH_CFGZ_NUMERIC_DATA  = "FLASH_CFGZ_NUMERIC_DATA_COMMAND";
    public static final String CMD_FLASH_RAM_CALIB_DATA     = "FLASH_RAM_CALIB_DATA_COMMAND";
    public static final String CMD_FLASH_ICON_LANG          = "FLASH_ICON_LANG_COMMAND";

    /**
     * Type labels are plain strings compared exactly. The spaces and ampersand in ICON & STRING
     * and the spelling RAMCALLIB ARRARY are part of each value and must be kept as they are.
     */
    public static final String FIRMWARE_TYPE                = "FIRMWARE";
    public static final String CFGC_TYPE                    = "CFGC";
    public static final String CFGZ_FILE_TYPE               = "CFGZ";
    public static final String ICON_AND_STRING_TYPE         = "ICON & STRING";
    public static final String LANGUAGE_TYPE                = "LANGUAGE";
    public static final String RAM_CALIB_ARRAY_TYPE         = "RAMCALLIB ARRARY";

    /**
     * Keys are case-sensitive strings. For example, deviceid is all lower case while its
     * neighbours use camel case, so each key must be used exactly as written.
     */
    public static final String PRODUCT_TYPE                 = "Product";
    public static final String PRODUCT_SERIES               = "ProductSeries";
    public static final String DISPLAY_NAME_KEY             = "displayName";
    public static final String APP_LIST_PROD_ID_KEY         = "appListProdId";
    public static final String SERVER_LIST_PROD_ID_KEY      = "serverListProdId";
    public static final String PRO_ID_KEY                   = "proId";
    public static final String PRO_REVISION_KEY             = "proRevision";
    public static final String CATEGORY_NAME_KEY            = "categoryName";
    public static final String CAT_CODE_KEY                 = "catCode";
    public static final String PCB_ID_KEY                   = "pcbId";
    public static final String FILE_EXTENSION_KEY           = "fileExtension";
    public static final String FILE_NAME_KEY                = "fileName";
    public static final String PCB_ID_BYTE_KEY              = "pcbIdByte";
    public static final String DEVICE_ID_KEY                = "deviceid";
    public static final String FILE_SEQUENCE_KEY            = "fileSequence";
    public static final String CUSTOMER_ID_KEY              = "customerId";
    public static final String CUSTOMER_NAME_KEY            = "customerName";
    public static final String CUSTOMER_PASSWORD_KEY        = "customerPassword";
    public static final String CUSTOMER_CODE_KEY            = "customerCode";
    /* APP side */
    public static final String APP_PRODUCT_ID_KEY              = "appProductId";
    public static final String APP_PCB_ID_KEY                  = "appPcbId";
    public static final String APP_FILETYPE_NAME_KEY           = "appFiletypeName";
    public static final String APP_FILE_REVISION_KEY           = "appFileRevision";
    public static final String  SERVER_PRODUCT_ID_KEY          = "serverProductId";
    public static final String SERVER_PCB_ID_KEY               = "serverPcbId";
    public static final String SERVER_FILETYPE_NAME_KEY        = "serverFiletypeName";
    public static final String SERVER_FILE_REVISION_KEY        = "serverFileRevision";
    public static final String SERVER_CUSTOMER_CODE_KEY        = "serverCustomerCode";
    public static final String UPDATED_PROD_ID_LIST            = "updatedProdIdList";
    public static final String NEWLY_ADDED_PROD_ID_LIST        = "newlyAddedProdIdList";
    public static final String DELETED_PROD_ID_LIST            = "deletedProdIdList";
    /**
     * Each *_LABEL value equals the matching constant in the next group. For example,
     * FIRMWARE_START_ADDRESS_LABEL and FIRMWARE_START_ADDRESS are both "FirmwareStartAddress", so
     * either name compares equal to the same text.
     */
    public static final String FIRMWARE_START_ADDRESS_LABEL    = "FirmwareStartAddress";
    public static final String FIRMWARE_SECTOR_START_ADDRESS_LABEL = "FirmwareSectorStartAddress";
    public static final String FIRMWARE_IMAGE_SIZE_LABEL       = "FirmwareImageSize";
    public static final String FIRMWARE_SECTOR_SIZE_LABEL      = "FirmwareSectorSize";
    public static final String PARAMETER_SECTOR_SIZE_LABEL     = "ParameterSectorSize";
    public static final String GUI_INTEGER_PARAMS_PER_PROFILE_LABEL = "GUIIntegerParamsPerProfile";
    public static final String AUX_STRINGS_PER_PROFILE_LABEL = "AuxStringsPerProfile";
    public static final String AUX_STRING_PARAM_LENGTH_PER_STRING_LABEL = "AuxStringParamLengthPerString";

    public static final String FIRMWARE_START_ADDRESS               = "FirmwareStartAddress";
    public static final String FIRMWARE_SECTOR_START_ADDRESS       = "FirmwareSectorStartAddress";
    /**
     * INVALID_FLASH_ADDRESS, CFGC_START_ADDRESS, PRODUCT_SPECIFIC_FILE_START_ADDRESS,
     * SUPPORT_PARAMS_START_ADDRESS, INTEGER_PARAMS_START_ADDRESS and
     * AUX_STRING_PARAMS_START_ADDRESS have no *_LABEL twin in the group above.
     */
    public static final String INVALID_FLASH_ADDRESS                = "InvalidFlashAddress";
    public static final String FIRMWARE_IMAGE_SIZE                  = "FirmwareImageSize";
    public static final String CFGC_START_ADDRESS                   = "CFGCStartAddress";
    public static final String PRODUCT_SPECIFIC_FILE_START_ADDRESS  = "ProductSpecificFileStartAddress";
    public static final String FIRMWARE_SECTOR_SIZE                 = "FirmwareSectorSize";

    public static final String SUPPORT_PARAMS_START_ADDRESS         = "SupportParamsStartAddress";
    public static final String PARAMETER_SECTOR_SIZE                = "ParameterSectorSize";
    public static final String INTEGER_PARAMS_START_ADDRESS         = "IntegerParamsStartAddress";
    public static final String GUI_INTEGER_PARAMS_PER_PROFILE       = "GUIIntegerParamsPerProfile";
    public static final String AUX_STRING_PARAMS_START_ADDRESS      = "AuxStringParamsStartAddress";
    public static final String AUX_STRINGS_PER_PROFILE              = "AuxStringsPerProfile";
    public static final String AUX_STRING_PARAM_LENGTH_PER_STRING   = "AuxStringParamLengthPerString";

    public static final String SERIES_CONFIGURATION  = "SeriesConfiguration";
    public static final String CFGZ_STRING_DATA      = "CFGZStringData";
    public static final String CFGZ_NUMERIC_DATA     = "CFGZNumericData";
    public static final String RAM_CALIB_DATA        = "RAMCalibData";

    /**
     * Unlike the other fields, these three are not final, so any code can reassign them at run
     * time and every later reader sees the new value.
     */
    public static String HEX_FILE_FLASHER      = "hexFileFlasher";
    public static String XML_FILE_FLASHER      = "xmlFileFlasher";
    public static String RAM_CALIB_FLASHER     = "ramCalibFlasher";

    /**
     * These codes are kept as four-character text with leading zeros and upper-case hex letters.
     * They compare as strings, so "000B" does not equal "000b" or "B".
     */
    public static final String CODE_0004   = "0004";
    public static final String CODE_0005   = "0005";
    public static final String CODE_000B    = "000B";
    public static final String CODE_000D   = "000D";
    public static final String STRING_DATA = "StringData";
    public static final String NUMERIC_DATA = "NumericData";

    /**
     * These six-byte arrays differ only in their second byte. The fields are final but the arrays
     * are not, so a caller that writes into one changes it for every other reader.
     */
    public static final byte[] HEADER_BYTES_1 = {0x00, 0x01, 0x00, 0x00, 0x00, 0x00};
    public static final byte[] HEADER_BYTES_2 = {0x00, 0x02, 0x00, 0x00, 0x00, 0x00};
    public static final byte[] HEADER_BYTES_3 = {0x00, 0x0A, 0x00, 0x00, 0x00, 0x00};
    public static final byte[] HEADER_BYTES_4 = {0x00, 0x06, 0x00, 0x00, 0x00, 0x00};
    public static final String CAT_LIST_KEY = "catlist";

}
