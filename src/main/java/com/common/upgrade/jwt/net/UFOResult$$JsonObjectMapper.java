package com.common.upgrade.jwt.net;

import b.b.a.a.d;
import b.b.a.a.f;
import b.b.a.a.g;
import b.b.a.a.j;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.bluelinelabs.logansquare.ParameterizedType;
import com.bluelinelabs.logansquare.util.SimpleArrayMap;

public final class UFOResult$$JsonObjectMapper<T> extends JsonMapper<UFOResult<T>> {
  private final JsonMapper<T> dataJsonMapper;

  public UFOResult$$JsonObjectMapper(ParameterizedType ufoResultType, ParameterizedType mClassType, SimpleArrayMap<ParameterizedType, JsonMapper> parentTypeMappers) {
    // This mapper is registered before the data mapper is looked up, so a nested reference to the
    // same parameterized type resolves to it instead of recursing.
    parentTypeMappers.put(ufoResultType, this);
    //noinspection unchecked
    dataJsonMapper = (JsonMapper<T>) LoganSquare.mapperFor(mClassType, parentTypeMappers);
  }

  @Override
  public UFOResult<T> parse(g jsonParser) throws f {
    UFOResult<T> instance = new UFOResult<T>();
    if (jsonParser.h() == null) {
      jsonParser.y();
    }
    if (jsonParser.h() != j.START_OBJECT) {
      jsonParser.z();
      // Input that does not start with an object yields null instead of an empty UFOResult.
      return null;
    }
    while (jsonParser.y() != j.END_OBJECT) {
      String fieldName = jsonParser.g();
      jsonParser.y();
      // Keys other than code, data and message reach parseField and are ignored there.
      parseField(instance, fieldName, jsonParser);
      jsonParser.z();
    }
    return instance;
  }

  @Override
  public void parseField(UFOResult<T> ufoResult, String fieldName, g jsonParser) throws f {
    if ("code".equals(fieldName)) {
      ufoResult.setCode(jsonParser.s());
    } else if ("data".equals(fieldName)) {
      ufoResult.setData(dataJsonMapper.parse(jsonParser));
    } else if ("message".equals(fieldName)) {
      ufoResult.setMessage(jsonParser.w(null));
    }
  }

  @Override
  public void serialize(UFOResult<T> object, d jsonGenerator, boolean writeStartAndEnd) {
    if (writeStartAndEnd) {
      jsonGenerator.u();
    }

    jsonGenerator.r("code", object.getCode());

    T data = object.getData();
    jsonGenerator.j("data");
    if (data != null) {
      dataJsonMapper.serialize(object.getData(), jsonGenerator, true);
    } else {
      jsonGenerator.k();
    }
    if (object.getMessage() != null) {
      jsonGenerator.w("message", object.getMessage());
    } else {
      jsonGenerator.j("message");
      jsonGenerator.k();
    }
    if (writeStartAndEnd) {
      jsonGenerator.i();
    }
  }
}
