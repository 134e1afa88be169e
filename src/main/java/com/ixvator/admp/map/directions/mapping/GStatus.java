package com.ixvator.admp.map.directions.mapping;

/**
 * Gson matches these constants by name, so each must stay spelled exactly as the status string the
 * service sends.
 */
public enum GStatus {

    //Запрос выполнен без ошибок.
    OK,
            //Не удалось определить хотя бы одну из указанных точек.
    NOT_FOUND,
            //Не удалось найти ни одного результата для указанного адреса или координат.
    ZERO_RESULTS,
            //Превышено допустимое число маршрутных точек (waypoints).
    MAX_WAYPOINTS_EXCEEDED,
            //Запрос на проторение пути не является валидным.
    INVALID_REQUEST,
            //Сервис отказался принимать запрос вашего приложения из-за превышения квоты.
    OVER_QUERY_LIMIT,
            //Прокладчик маршрута отказал в доступе с вашего приложения.
    REQUEST_DENIED,
            //Прокладчик маршрута не смог обработать запрос по неизвестной причине.
    UNKNOWN_ERROR,
}
