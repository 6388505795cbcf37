/*
 * Reads and writes UFOResult JSON for LoganSquare with Jackson's streaming API, handling only the
 * fields code, data and message. The data field is handed to a mapper looked up for the type
 * parameter, so one class serves every UFOResult<T>.
 */
package com.common.upgrade.jwt.net;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.bluelinelabs.logansquare.ParameterizedType;
import com.bluelinelabs.logansquare.util.SimpleArrayMap;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class UFOResult$$JsonObjectMapper<T> extends JsonMapper<UFOResult<T>> {
  private final JsonMapper<T> dataJsonMapper;

  /**
   * Registering itself before looking up the data mapper lets a data type that refers back to this
   * same UFOResult type reuse this instance instead of recursing.
   */
  public UFOResult$$JsonObjectMapper(ParameterizedType ufoResultType, ParameterizedType mClassType, SimpleArrayMap<ParameterizedType, JsonMapper> parentTypeMappers) {
    parentTypeMappers.put(ufoResultType, this);
    //noinspection unchecked
    dataJsonMapper = (JsonMapper<T>) LoganSquare.mapperFor(mClassType, parentTypeMappers);
  }

  @Override
  public UFOResult<T> parse(JsonParser jsonParser) throws IOException {
    UFOResult<T> instance = new UFOResult<T>();
    // At top level the parser has not yet advanced; when nested, it already sits on START_OBJECT.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A non-object value, such as null or an array, is skipped and yields null rather than an
    // instance.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    // Each pass starts on a field name and moves to its value. skipChildren then passes over any
    // object or array value left unread, such as that of an unknown field.
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(UFOResult<T> ufoResult, String fieldName, JsonParser jsonParser) throws IOException {
    if ("code".equals(fieldName)) {
      // A JSON null here gives 0.
      ufoResult.setCode(jsonParser.getValueAsInt());
    } else if ("data".equals(fieldName)) {
      ufoResult.setData(dataJsonMapper.parse(jsonParser));
    } else if ("message".equals(fieldName)) {
      // A JSON null leaves message null.
      ufoResult.setMessage(jsonParser.getValueAsString(null));
    }
  }

  @Override
  public void serialize(UFOResult<T> object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }

    jsonGenerator.writeNumberField("code", object.getCode());

    T data = object.getData();
    jsonGenerator.writeFieldName("data");
    if (data != null) {
      dataJsonMapper.serialize(object.getData(), jsonGenerator, true);
    } else {
      jsonGenerator.writeNull();
    }
    if (object.getMessage() != null) {
      jsonGenerator.writeStringField("message", object.getMessage());
    } else {
      jsonGenerator.writeFieldName("message");
      jsonGenerator.writeNull();
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
