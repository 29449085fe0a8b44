/*
 * Immutable pair of a string key and any value. registerDevice results arrive this way, with the
 * new token as key and the Account as value.
 */
package app.model;

public final class ApiResult{
    public ApiResult(String key,Object value){
        this.key=key;
        this.value=value;}

    public ApiResult(String key,String value,String token,int NoNeed){
        this.key=key;
        this.value=value;}

    public ApiResult(String key,String value,String token){
        this.key=key;
        this.value=value;}

    public final Object value;
    public final String key;
}
