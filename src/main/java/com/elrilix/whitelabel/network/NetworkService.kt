/*
 * Declares the backend endpoints as a Retrofit interface. Seven GETs each return a whole
 * collection as an RxJava Observable, and one DELETE removes a device token as a Completable.
 * create builds the client with Gson conversion for the bodies.
 */
package com.elrilix.whitelabel.network

import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.AnswerAssignee
import com.elrilix.whitelabel.model.InternalUser
import com.elrilix.whitelabel.model.Issue
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.model.Question
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Path
import rx.Completable
import rx.Observable

/** The backend's API. */
interface NetworkService {

    @GET("projects")
    fun getProjects(): Observable<List<Project>>

    @GET("questions")
    fun getQuestions(): Observable<List<Question>>

    @GET("observations")
    fun getObservations(): Observable<List<Observation>>

    @GET("answers")
    fun getAnswers(): Observable<List<Answer>>

    @GET("answer-assignees")
    fun getAnswerAssignees(): Observable<List<AnswerAssignee>>

    @GET("issues")
    fun getIssues(): Observable<List<Issue>>

    @GET("internal-users")
    fun getInternalUsers(): Observable<List<InternalUser>>

    /**
     * The token fills the path segment, and Retrofit URL-encodes it there.
     */
    @DELETE("device-tokens/{token}")
    fun clearDeviceToken(@Path("token") token: String): Completable

    companion object {
        /**
         * Retrofit rejects a baseUrl that does not end in "/". The paths above are relative and
         * are resolved against it.
         */
        fun create(baseUrl: String): NetworkService = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(NetworkService::class.java)
    }
}
