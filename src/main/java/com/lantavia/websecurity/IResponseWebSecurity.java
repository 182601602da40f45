/*
 * Callback that receives the ResultInfo of one checked URL.
 */
package com.lantavia.websecurity;

public interface IResponseWebSecurity {

    void ResponseWebSecurity(ResultInfo resultInfo);
}
