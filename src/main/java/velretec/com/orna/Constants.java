/*
 * Shared payment settings: a wallet environment code, the USD currency code and a merchant name.
 */
package velretec.com.orna;

public class Constants
{
    public static final int WALLET_ENVIRONMENT = 3;
    public static final String CURRENCY_CODE_USD = "USD";
    public static final String MERCHANT_NAME = "Awesome Bike Store";
}
