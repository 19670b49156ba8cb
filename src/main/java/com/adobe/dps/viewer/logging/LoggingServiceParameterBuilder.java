/*
 * A fluent builder that collects the fields of one client event and hands them to LoggingService.
 * Each setter stores its value and returns the same builder, so calls can be chained in any order
 * before send. send writes every collected field to the debug log and then passes them all to the
 * detailed logClientEvent overload, which formats them and sends the event in the background.
 */
package com.adobe.dps.viewer.logging;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;

public class LoggingServiceParameterBuilder
{
    /**
     * This is the service that send forwards to; the constructor takes it as passed and does not
     * check for null.
     */
    private LoggingService _service;
    private String _entityId;
    private String _integratorId = null;
    private String _articleId = null;
    private String _responseSizeExpected = null;
    private String _responseSizeActual = null;
    /**
     * The message defaults to "" rather than null. The service only skips null values, so an unset
     * message still adds "message=" to the event data.
     */
    private String _message = "";
    private LoggingService.ClientEvent _event;
    private LoggingService.ClientEventErrorType _errorType;
    private LoggingService.ClientEventUnderlyingReason _reason;
    private LoggingService.ClientEventPayload _payload;

    public LoggingServiceParameterBuilder(LoggingService service)
    {
        _service = service;
    }

    public LoggingServiceParameterBuilder setEntityId(String entityId)
    {
        _entityId = entityId;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEvent(LoggingService.ClientEvent event)
    {
        _event = event;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEventErrorType(LoggingService.ClientEventErrorType errorType)
    {
        _errorType = errorType;
        return this;
    }

    public LoggingServiceParameterBuilder setMessage(String message)
    {
        // Passing null removes the message pair from the event data completely, whereas the
        // default "" keeps an empty "message=" pair.
        _message = message;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason reason)
    {
        _reason = reason;
        return this;
    }

    public LoggingServiceParameterBuilder setPayload(LoggingService.ClientEventPayload payload)
    {
        _payload = payload;
        return this;
    }

    public void send()
    {
        // The debug line prints each enum through its toString. The payload prints with Object's
        // default toString, because ClientEventPayload does not override it.
        DpsLog.d(DpsLogCategory.LOGGING, "entityId: " + _entityId + " _event: " + _event + " _errorType: " + _errorType + " _integratorId: " + _integratorId +
            " _articleId: " + _articleId + " _responseSizeExpected: " + _responseSizeExpected + " _responseSizeActual: " +
                _responseSizeActual + "_message: " + _message + " _reason: " + _reason + " _payload: " + _payload);
        // The builder is not cleared after sending, so calling send again queues another event
        // with the same fields.
        _service.logClientEvent(_entityId, _event, _errorType, _integratorId, _articleId,
                _responseSizeExpected, _responseSizeActual, _message, _reason, _payload);
    }
}
