/*
 * Runs one NetRequest through a DefaultHttpClient and parses the body with LoganSquare into a
 * UFOResult whose data field has the caller's type. Failures are not thrown to the caller. Each
 * kind becomes a code and message on the returned result. The reader is closed and the client
 * released in finally, whatever the outcome.
 */
package com.common.upgrade.jwt.net;

import com.bluelinelabs.logansquare.LoganSquare;
import com.bluelinelabs.logansquare.ParameterizedType;
import com.common.upgrade.jwt.LogUtils;
import com.common.upgrade.jwt.exception.HttpException;
import com.common.upgrade.jwt.net.impl.DefaultHttpClient;
import com.common.upgrade.jwt.stream.ReaderInputStream;

import java.io.IOException;
import java.io.Reader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

import javax.net.ssl.SSLHandshakeException;

/**
 * This class aim to execute the task of a NetRequest, using the default http client
 */
public class RequestExecutor {

    private final static String TAG = RequestExecutor.class.getName();

    private AbsHttpClient client;

    /**
     * createRequest is called once, here, so the client is tied to that one returned request.
     */
    public RequestExecutor(NetRequest request) {
        client = new DefaultHttpClient(request.createRequest());
    }

    /**
     * execute the task
     *
     * @param targetFieldClazz the type of the data field
     * @return ResponseResult obj
     */
    public <T> UFOResult<T> execute(ParameterizedType<T> targetFieldClazz) {

        UFOResult<T> result = new UFOResult<>();
        Reader reader = null;

        try {
            LogUtils.log(TAG, ">>> ===TASK CALL=== <<<");
            reader = client.execute();
            if (reader != null) {
                // The anonymous subclass captures raw UFOResult; adding targetFieldClazz as its
                // type parameter describes UFOResult<T>, so the data field is parsed as T.
                ParameterizedType wrapper = new ParameterizedType<UFOResult>() {
                };
                wrapper.typeParameters.add(targetFieldClazz);
                // LoganSquare reads bytes, so the Reader's characters are re-encoded as UTF-8
                // through ReaderInputStream.
                result = (UFOResult<T>) LoganSquare.parse(new ReaderInputStream(reader, Charset.forName("utf-8")), wrapper);
            } else {
                // A missing body is reported with the same code, -200, as a timeout or an unknown
                // host.
                result = new UFOResult<>(-200, "response body is null");
            }
            if (result.getCode() == 0) {
                result.setCode(0);
            }
        } catch (HttpException e) {
            e.printStackTrace();
            result.setCode(e.getCode());
            result.setMessage(e.getMessage());
        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            result.setCode(-200);
            result.setMessage(ste.getMessage());
        } catch (UnknownHostException uhe) {
            uhe.printStackTrace();
            result.setCode(-200);
            result.setMessage(uhe.getMessage());
        } catch (SSLHandshakeException she) {
            she.printStackTrace();
            result.setCode(-201);
            result.setMessage(she.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.setCode(-102);
            result.setMessage(e.getMessage());
        } finally {
            // The reader is closed before the client is released; a failure to close is only
            // printed.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (client != null) {
                LogUtils.log(TAG, ">>> ===TASK RELEASE=== <<<");
                client.release();
            }
        }
        return result;
    }
}
