package com.ixmenex.common.project.service;

import java.io.IOException;

import retrofit2.Response;

/**
 * 인트로 화면 서비스: 버전체크 API 호출. 서버가 새 버전을 요구하면 UsRetrofit.NeedUpdateException 을 던진다.
 */
public abstract class DefaultIntroLayoutService {

    /** 버전체크 API */
    public abstract Response getVersionCheckResponse() throws IOException;
}
