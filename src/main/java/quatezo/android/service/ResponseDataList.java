package quatezo.android.service;

import java.util.ArrayList;

/**
 * The items of a PAL list result (call logs, contacts, meetings ...), each as ResponseData.
 */
public class ResponseDataList extends ArrayList<ResponseData>
{
    private final boolean mSuccess;

    ResponseDataList(boolean success)
    {
        mSuccess = success;
    }

    /** true if the transaction's result is SUCCESS */
    public boolean isSuccess()
    {
        return mSuccess;
    }
}
