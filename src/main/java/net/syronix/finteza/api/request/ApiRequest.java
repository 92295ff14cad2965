package net.syronix.finteza.api.request;

import java.util.HashMap;
import java.util.Map;

import net.syronix.finteza.util.network.ResponseHandler;

/**
 * Класс, отражающий запрос
 *
 * @see EventRequest
 * @see BannerRequest
 */
public abstract class ApiRequest {

    public final ResponseHandler network;
    public final HashMap params;
    public final HashMap hiddenParams;
    public Map<String, String> extraParams;
    public String cookie;
    public String eventPrefix;

    /**
     * Only banner requests pass a response handler here. The other subclasses pass null.
     */
    public ApiRequest(ResponseHandler network) {
        this.network = network;
        this.params = new HashMap<String, String>();
        this.extraParams = new HashMap<String, String>();
        this.hiddenParams = new HashMap<String, String>();
    }

    /**
     * Тип запроса
     *
     * @return тип запроса
     */
    public abstract String getType();

    /**
     * Генерация запроса с переданными данными
     *
     * @param data данные
     * @return применённый запрос
     */
    public abstract ApiRequest build(RequestBuilder data);

    /**
     * Banner requests are the only ones without user properties, gender and age in their
     * parameters.
     */
    public boolean isSignable() {
        return !(this instanceof BannerRequest);
    }

    /**
     * Возвращает значение по его ключу
     *
     * @param key ключ
     * @return значение
     */
    public final String getParam(String key) {
        // Throws ClassCastException if a non-String value was stored under this key.
        return (String)params.get(key);
    }

    public final ApiRequest putParam(String paramName, String paramValue) {
        this.params.put(paramName, paramValue);
        return this;
    }

}
