/*
 * Declares the Retrofit HTTP endpoints the app calls, one suspend function per request, each
 * returning a Retrofit Response so callers read the status code and error body themselves. Every
 * path except getRegions begins with the numeric region, so one base URL serves all regions. Calls
 * that carry token and signature put them as the last two path segments. Many content endpoints
 * also have a twin that takes a language or map segment instead of token and signature. Retrofit
 * builds the implementation from these annotations, and callers supply every path value.
 */
package ru.cyvezo.transport.api.helpers

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

import ru.cyvezo.transport.api.models.StatusResponse
import ru.cyvezo.transport.api.models.app.AppRemoveRequestBody
import ru.cyvezo.transport.api.models.app.AppsListResponse
import ru.cyvezo.transport.api.models.banner.BannerResponse
import ru.cyvezo.transport.api.models.banner.BannersListResponse
import ru.cyvezo.transport.api.models.card.CardColorResponse
import ru.cyvezo.transport.api.models.card.CardDataResponse
import ru.cyvezo.transport.api.models.card.CardFieldResponse
import ru.cyvezo.transport.api.models.card.CardIssueRequestBody
import ru.cyvezo.transport.api.models.card.CardIssueResponse
import ru.cyvezo.transport.api.models.card.CardKeysResponse
import ru.cyvezo.transport.api.models.card.CardListResponse
import ru.cyvezo.transport.api.models.card.CardOptionsResponse
import ru.cyvezo.transport.api.models.card.CardProfileListResponse
import ru.cyvezo.transport.api.models.card.CardProfileResponse
import ru.cyvezo.transport.api.models.card.CardPurchaseRequestBody
import ru.cyvezo.transport.api.models.card.CardPurchaseResponse
import ru.cyvezo.transport.api.models.card.CardRestoreRequestBody
import ru.cyvezo.transport.api.models.card.CardStateResponse
import ru.cyvezo.transport.api.models.card.CardStatusRequestBody
import ru.cyvezo.transport.api.models.card.CardStatusResponse
import ru.cyvezo.transport.api.models.card.CardSyncResponse
import ru.cyvezo.transport.api.models.faq.FaqListResponse
import ru.cyvezo.transport.api.models.faq.FaqResponse
import ru.cyvezo.transport.api.models.favorite.FavoriteCardAddRequestBody
import ru.cyvezo.transport.api.models.favorite.FavoriteCardEditRequestBody
import ru.cyvezo.transport.api.models.favorite.FavoriteCardRemoveRequestBody
import ru.cyvezo.transport.api.models.favorite.FavoriteCardsListResponse
import ru.cyvezo.transport.api.models.favorite.FavoriteCardsOrderRequestBody
import ru.cyvezo.transport.api.models.feedback.FeedbackRequestBody
import ru.cyvezo.transport.api.models.feedback.FeedbackResponse
import ru.cyvezo.transport.api.models.feedback.FeedbackSubjectsListResponse
import ru.cyvezo.transport.api.models.info.AboutResponse
import ru.cyvezo.transport.api.models.info.ContactsResponse
import ru.cyvezo.transport.api.models.info.OfferResponse
import ru.cyvezo.transport.api.models.info.RegionsListResponse
import ru.cyvezo.transport.api.models.info.RegulationsResponse
import ru.cyvezo.transport.api.models.map.MapResponse
import ru.cyvezo.transport.api.models.map.MapsListResponse
import ru.cyvezo.transport.api.models.news.NewsListResponse
import ru.cyvezo.transport.api.models.news.NewsPinnedListResponse
import ru.cyvezo.transport.api.models.news.NewsResponse
import ru.cyvezo.transport.api.models.operation.OperationCardResponse
import ru.cyvezo.transport.api.models.operation.OperationResponse
import ru.cyvezo.transport.api.models.operation.OperationsListResponse
import ru.cyvezo.transport.api.models.paymethod.PaymethodRemoveRequestBody
import ru.cyvezo.transport.api.models.paymethod.PaymethodsListResponse
import ru.cyvezo.transport.api.models.profile.ProfileFieldResponse
import ru.cyvezo.transport.api.models.profile.ProfileUpdateRequestBody
import ru.cyvezo.transport.api.models.service.ServicesListResponse
import ru.cyvezo.transport.api.models.session.LoginForFeaturesResponse
import ru.cyvezo.transport.api.models.session.LoginRequestBody
import ru.cyvezo.transport.api.models.session.LoginResponse
import ru.cyvezo.transport.api.models.session.SignupConfirmRequestBody
import ru.cyvezo.transport.api.models.session.SignupConfirmResponse
import ru.cyvezo.transport.api.models.session.SignupRequestBody
import ru.cyvezo.transport.api.models.trip.TripsListResponse

/**
 * Under Retrofit, a suspend function returning Response<T> does not throw on a non-2xx HTTP code,
 * but it still throws on network or body-conversion failures, so callers need both a status check
 * and exception handling. The annotation only silences the two named analyzer rules for this
 * interface.
 */
@SuppressWarnings("kotlin:S131", "kotlin:S6517")
interface ApiService {
    @GET("{region}/card/state/{card}/{token}/{signature}")
    suspend fun getCardState(
        @Path("region") region: Int,
        @Path("card") cardNumber: String,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<CardStateResponse>

    /**
     * Reads the card's data with no version marker; getCardDataUpdated reaches the same resource
     * with an extra updated segment between number and token.
     */
    @GET("{region}/card/data/{number}/{token}/{signature}")
    suspend fun getCardData(
        @Path("region") region: Int,
        @Path("number") cardNumber: String,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<CardDataResponse>

    /**
     * The colour is addressed by a numeric id, which Retrofit writes as its decimal string, e.g.
     * id 7 gives card/color/7/<token>/<signature>.
     */
    @GET("{region}/card/color/{id}/{token}/{signature}")
    suspend fun getCardColor(
        @Path("region") region: Int,
        @Path("id") cardColorId: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<CardColorResponse>

    /**
     * cardField is a name rather than an id and is sent as its own path segment, exactly as the
     * caller passes it.
     */
    @GET("{region}/card/field/{name}/{token}/{signature}")
    suspend fun getCardField(
        @Path("region") region: Int,
        @Path("name") cardField: String,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<CardFieldResponse>

    /**
     * The parameter is named transportType but fills the {card} placeholder, so the path reads
     * card/options/<transportType>/...
     */
    @GET("{region}/card/options/{card}/{token}/{signature}")
    suspend fun getCardOptions(
        @Path("region") region: Int,
        @Path("card") transportType: String,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<CardOptionsResponse>

    /**
     * A GET with no body: the card string in the path is the only input besides region, token and
     * signature.
     */
    @GET("{region}/card/sync/{card}/{token}/{signature}")
    suspend fun syncCard(
        @Path("region") region: Int,
        @Path("card") card: String,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<CardSyncResponse>

    /**
     * Unlike the GET card calls, the card details travel in the request body, serialized by the
     * Retrofit converter, and the path carries only region, token and signature.
     */
    @POST("{region}/card/status/{token}/{signature}")
    suspend fun getCardStatus(
        @Path("region") region: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
        @Body body: CardStatusRequestBody,
    ): Response<CardStatusResponse>

    /**
     * Returns CardIssueResponse, the same type restoreCard returns, so code reading an issued card
     * can handle both replies.
     */
    @POST("{region}/card/issue/{token}/{signature}")
    suspend fun issueCard(
        @Path("region") region: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
        @Body body: CardIssueRequestBody,
    ): Response<CardIssueResponse>

    /**
     * Purchase details go in the body; the reply type is specific to purchase, not the generic
     * StatusResponse.
     */
    @POST("{region}/card/purchase/{token}/{signature}")
    suspend fun purchaseCard(
        @Path("region") region: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
        @Body body: CardPurchaseRequestBody,
    ): Response<CardPurchaseResponse>

    /**
     * Takes no card number; the request is scoped only by region, token and signature.
     */
    @GET("{region}/card/list/{token}/{signature}")
    suspend fun getCardList(
        @Path("region") region: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<CardListResponse>

    /** Puts one of the user's virtual cards on this phone again; the operation's card comes with getOperationCard. */
    @POST("{region}/card/restore/{token}/{signature}")
    suspend fun restoreCard(
        @Path("region") region: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
        @Body body: CardRestoreRequestBody,
    ): Response<CardIssueResponse>

    /**
     * Posts with no body: the operation id in the path is the whole request, and the reply is a
     * generic StatusResponse.
     */
    @POST("{region}/operation/finish/{id}/{token}/{signature}")
    suspend fun finishOperation(
        @Path("region") region: Int,
        @Path("id") id: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<StatusResponse>

    /**
     * Takes the same Int operation id as finishOperation and returns the card for that operation.
     */
    @GET("{region}/operation/card/{id}/{token}/{signature}")
    suspend fun getOperationCard(
        @Path("region") region: Int,
        @Path("id") id: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<OperationCardResponse>

    // Profiles
    @GET("{region}/card/profile/{id}/{token}/{signature}")
    suspend fun getCardProfile(
        @Path("region") region: Int,
        @Path("id") profileId: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<CardProfileResponse>

    /**
     * Shares the shape of getCardProfile's URL, card/profile/<x>/<token>/<signature>, with the
     * literal list where the numeric profile id would go.
     */
    @GET("{region}/card/profile/list/{token}/{signature}")
    suspend fun getCardProfileList(
        @Path("region") region: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<CardProfileListResponse>

    /**
     * cardDataUpdated is text placed in the path and URL-encoded, so characters such as a space in
     * it arrive escaped, e.g. a space becomes %20.
     */
    @GET("{region}/card/data/{number}/{updated}/{token}/{signature}")
    suspend fun getCardDataUpdated(
        @Path("region") region: Int,
        @Path("number") cardNumber: String,
        @Path("updated") cardDataUpdated: String,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<CardDataResponse>

    // Grouped (favorite)
    @GET("{region}/favorite/list/{token}/{signature}")
    suspend fun getFavoriteCards(
        @Path("region") region: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<FavoriteCardsListResponse>

    /**
     * Add, remove and edit each POST a typed body and get back only StatusResponse; the reply
     * carries no card list, so getFavoriteCards is the way to read the new state.
     */
    @POST("{region}/favorite/add/{token}/{signature}")
    suspend fun addFavoriteCard(
        @Path("region") region: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
        @Body body: FavoriteCardAddRequestBody,
    ): Response<StatusResponse>

    @POST("{region}/favorite/remove/{token}/{signature}")
    suspend fun removeFavoriteCard(
        @Path("region") region: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
        @Body body: FavoriteCardRemoveRequestBody,
    ): Response<StatusResponse>

    @POST("{region}/favorite/edit/{token}/{signature}")
    suspend fun editFavoriteCard(
        @Path("region") region: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
        @Body body: FavoriteCardEditRequestBody,
    ): Response<StatusResponse>

    /**
     * POSTs to favorite/list, the same path getFavoriteCards reads with GET; only the HTTP method
     * and the order body tell the two apart.
     */
    @POST("{region}/favorite/list/{token}/{signature}")
    suspend fun reorderFavoriteCards(
        @Path("region") region: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
        @Body body: FavoriteCardsOrderRequestBody,
    ): Response<StatusResponse>

    /**
     * Public variant: a language segment replaces token and signature.
     */
    @GET("{region}/service/list/{language}")
    suspend fun getServicesListByLanguage(
        @Path("region") region: Int,
        @Path("language") language: String,
    ): Response<ServicesListResponse>

    /**
     * Shares the service/list prefix with the language variant; the number of segments after list,
     * two here instead of one, tells the URLs apart.
     */
    @GET("{region}/service/list/{token}/{signature}")
    suspend fun getServicesList(
        @Path("region") region: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<ServicesListResponse>

    /**
     * Trips are listed per card number with no paging arguments, unlike the operations lists
     * below.
     */
    @GET("{region}/trip/list/{number}/{token}/{signature}")
    suspend fun getTripsList(
        @Path("region") region: Int,
        @Path("number") cardNumber: String,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<TripsListResponse>

    /**
     * Paged by id and limit, both plain Int segments, e.g. id 0 and limit 20 give
     * operation/list/<number>/0/20/<token>/<signature>.
     */
    @GET("{region}/operation/list/{number}/{id}/{limit}/{token}/{signature}")
    suspend fun getOperationsListByNumber(
        @Path("region") region: Int,
        @Path("number") cardNumber: String,
        @Path("id") id: Int,
        @Path("limit") limit: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<OperationsListResponse>

    /**
     * id is an Int, so its decimal text can never be the literal list used by the operation list
     * paths.
     */
    @GET("{region}/operation/{id}/{token}/{signature}")
    suspend fun getOperation(
        @Path("region") region: Int,
        @Path("id") id: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<OperationResponse>

    /**
     * The same paging as getOperationsListByNumber without the card number, so the path is one
     * segment shorter.
     */
    @GET("{region}/operation/list/{id}/{limit}/{token}/{signature}")
    suspend fun getOperationsList(
        @Path("region") region: Int,
        @Path("id") id: Int,
        @Path("limit") limit: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<OperationsListResponse>

    /**
     * mode is free text placed in the path; this variant replaces token and signature with a
     * language string.
     */
    @GET("{region}/about/{mode}/{language}")
    suspend fun getAboutByLanguage(
        @Path("region") region: Int,
        @Path("mode") mode: String,
        @Path("language") language: String,
    ): Response<AboutResponse>

    /**
     * The same about resource as the language variant, with token and signature in place of
     * language.
     */
    @GET("{region}/about/{mode}/{token}/{signature}")
    suspend fun getAbout(
        @Path("region") region: Int,
        @Path("mode") mode: String,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<AboutResponse>

    /**
     * Lists apps for the region; pair with removeApp, which reports only a status.
     */
    @GET("{region}/app/list/{token}/{signature}")
    suspend fun getAppsList(
        @Path("region") region: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<AppsListResponse>

    /**
     * What is removed is described entirely by the body; the reply is only a StatusResponse.
     */
    @POST("{region}/app/remove/{token}/{signature}")
    suspend fun removeApp(
        @Path("region") region: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
        @Body body: AppRemoveRequestBody,
    ): Response<StatusResponse>

    /**
     * banner/list/<map> has the same shape as getBannerByLanguage's banner/<id>/<language>; only
     * the literal list differs, and here map is an Int.
     */
    @GET("{region}/banner/list/{map}")
    suspend fun getBannersListByMap(
        @Path("region") region: Int,
        @Path("map") map: Int,
    ): Response<BannersListResponse>

    /**
     * The token variant of the banner list takes no map argument.
     */
    @GET("{region}/banner/list/{token}/{signature}")
    suspend fun getBannersList(
        @Path("region") region: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<BannersListResponse>

    /**
     * One banner by numeric id, with a language segment in place of token and signature.
     */
    @GET("{region}/banner/{id}/{language}")
    suspend fun getBannerByLanguage(
        @Path("region") region: Int,
        @Path("id") id: Int,
        @Path("language") language: String,
    ): Response<BannerResponse>

    /**
     * One banner by numeric id, with token and signature as the final segments.
     */
    @GET("{region}/banner/{id}/{token}/{signature}")
    suspend fun getBanner(
        @Path("region") region: Int,
        @Path("id") id: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<BannerResponse>

    /**
     * Pinned news has its own list path and no paging, unlike getNewsList.
     */
    @GET("{region}/news/pinned/list/{map}")
    suspend fun getPinnedNewsListByMap(
        @Path("region") region: Int,
        @Path("map") map: Int,
    ): Response<NewsPinnedListResponse>

    /**
     * The token variant of the pinned list; no map or paging segments.
     */
    @GET("{region}/news/pinned/list/{token}/{signature}")
    suspend fun getPinnedNewsList(
        @Path("region") region: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<NewsPinnedListResponse>

    /**
     * One news item by Int id, with a language segment in place of token and signature.
     */
    @GET("{region}/news/{id}/{language}")
    suspend fun getNewsByLanguage(
        @Path("region") region: Int,
        @Path("id") id: Int,
        @Path("language") language: String,
    ): Response<NewsResponse>

    /**
     * One news item by Int id, with token and signature as the final segments.
     */
    @GET("{region}/news/{id}/{token}/{signature}")
    suspend fun getNews(
        @Path("region") region: Int,
        @Path("id") id: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<NewsResponse>

    /**
     * Public paged list: id, limit and map fill three segments in that order, e.g. id 0, limit 10
     * and map 2 give <region>/news/list/0/10/2.
     */
    @GET("{region}/news/list/{id}/{limit}/{map}")
    suspend fun getNewsListByMap(
        @Path("region") region: Int,
        @Path("id") id: Int,
        @Path("limit") limit: Int,
        @Path("map") map: Int,
    ): Response<NewsListResponse>

    /**
     * The same paging as the map variant, with token and signature where map would go.
     */
    @GET("{region}/news/list/{id}/{limit}/{token}/{signature}")
    suspend fun getNewsList(
        @Path("region") region: Int,
        @Path("id") id: Int,
        @Path("limit") limit: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<NewsListResponse>

    /**
     * faq/list/<map> has the same shape as getFaqByLanguage's faq/<id>/<language>; only the
     * literal list differs.
     */
    @GET("{region}/faq/list/{map}")
    suspend fun getFaqListByMap(
        @Path("region") region: Int,
        @Path("map") map: Int,
    ): Response<FaqListResponse>

    /**
     * The token variant of the FAQ list, with no map segment.
     */
    @GET("{region}/faq/list/{token}/{signature}")
    suspend fun getFaqList(
        @Path("region") region: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<FaqListResponse>

    /**
     * One FAQ entry by Int id, with a language segment.
     */
    @GET("{region}/faq/{id}/{language}")
    suspend fun getFaqByLanguage(
        @Path("region") region: Int,
        @Path("id") id: Int,
        @Path("language") language: String,
    ): Response<FaqResponse>

    /**
     * One FAQ entry by Int id, with token and signature.
     */
    @GET("{region}/faq/{id}/{token}/{signature}")
    suspend fun getFaq(
        @Path("region") region: Int,
        @Path("id") id: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<FaqResponse>

    /**
     * One map by Int id, with a language segment in place of token and signature.
     */
    @GET("{region}/map/{id}/{language}")
    suspend fun getMapByLanguage(
        @Path("region") region: Int,
        @Path("id") id: Int,
        @Path("language") language: String,
    ): Response<MapResponse>

    /**
     * One map by Int id, with token and signature.
     */
    @GET("{region}/map/{id}/{token}/{signature}")
    suspend fun getMap(
        @Path("region") region: Int,
        @Path("id") id: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<MapResponse>

    /**
     * The map list takes a language segment here, whereas other public lists in this interface
     * take a map number.
     */
    @GET("{region}/map/list/{language}")
    suspend fun getMapsListByLanguage(
        @Path("region") region: Int,
        @Path("language") language: String,
    ): Response<MapsListResponse>

    /**
     * The token variant of the map list.
     */
    @GET("{region}/map/list/{token}/{signature}")
    suspend fun getMapsList(
        @Path("region") region: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<MapsListResponse>

    /**
     * Regulations, offer and contacts take only the region: no token, language or map segment.
     */
    @GET("{region}/app/regulations")
    suspend fun getRegulations(
        @Path("region") region: Int,
    ): Response<RegulationsResponse>

    @GET("{region}/app/offer")
    suspend fun getOffer(
        @Path("region") region: Int,
    ): Response<OfferResponse>

    @GET("{region}/app/contact")
    suspend fun getContacts(
        @Path("region") region: Int,
    ): Response<ContactsResponse>

    // Profile fields
    @GET("{region}/profile/{field}/{token}/{signature}")
    suspend fun getProfileField(
        @Path("region") region: Int,
        @Path("field") profileField: String,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<ProfileFieldResponse>

    /**
     * POSTs to the same URL that getProfileField reads with GET; the field name in the path
     * selects what is written, and the body carries the update.
     */
    @POST("{region}/profile/{field}/{token}/{signature}")
    suspend fun updateProfileField(
        @Path("region") region: Int,
        @Path("field") profileField: String,
        @Path("token") token: String,
        @Path("signature") signature: String,
        @Body body: ProfileUpdateRequestBody,
    ): Response<StatusResponse>

    /**
     * cardData and cardSector are strings placed in the path and URL-encoded, so the caller passes
     * their text form; cardType is an Int segment.
     */
    @GET("{region}/card/keys/{type}/{data}/{sector}/{token}/{signature}")
    suspend fun getCardKeysBySector(
        @Path("region") region: Int,
        @Path("type") cardType: Int,
        @Path("data") cardData: String,
        @Path("sector") cardSector: String,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<CardKeysResponse>

    /**
     * The same as getCardKeysBySector without the sector segment, so the path is one level
     * shorter.
     */
    @GET("{region}/card/keys/{type}/{data}/{token}/{signature}")
    suspend fun getCardKeys(
        @Path("region") region: Int,
        @Path("type") cardType: Int,
        @Path("data") cardData: String,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<CardKeysResponse>

    /**
     * Lists payment methods; pair with removePaymethod, which reports only a status.
     */
    @GET("{region}/paymethod/list/{token}/{signature}")
    suspend fun getPaymethodsList(
        @Path("region") region: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<PaymethodsListResponse>

    /**
     * The method to remove is described by the body; the reply is only a StatusResponse.
     */
    @POST("{region}/paymethod/remove/{token}/{signature}")
    suspend fun removePaymethod(
        @Path("region") region: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
        @Body body: PaymethodRemoveRequestBody,
    ): Response<StatusResponse>

    // User auth n signup
    @POST("{region}/app/login")
    suspend fun loginForFeatures(
        @Path("region") region: Int,
        @Body body: LoginRequestBody,
    ): Response<LoginForFeaturesResponse>

    /**
     * Sends the same LoginRequestBody to the same {region}/app/login path as loginForFeatures; the
     * two differ only in the type the converter parses the reply into.
     */
    @POST("{region}/app/login")
    suspend fun login(
        @Path("region") region: Int,
        @Body body: LoginRequestBody,
    ): Response<LoginResponse>

    /**
     * Returns only a StatusResponse; confirmSignup is the sign-up call with a dedicated response
     * type.
     */
    @POST("{region}/app/signup")
    suspend fun signUp(
        @Path("region") region: Int,
        @Body body: SignupRequestBody,
    ): Response<StatusResponse>

    /**
     * Takes the region and a confirm body, with no token or signature in the path.
     */
    @POST("{region}/app/signup/confirm")
    suspend fun confirmSignup(
        @Path("region") region: Int,
        @Body body: SignupConfirmRequestBody,
    ): Response<SignupConfirmResponse>

    /**
     * The token variant of the subjects list, with no map or language segments.
     */
    @GET("{region}/feedback/subject/list/{token}/{signature}")
    suspend fun getFeedbackSubjectsList(
        @Path("region") region: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
    ): Response<FeedbackSubjectsListResponse>

    /**
     * Takes both map and language, in that order, where the token variant takes token and
     * signature.
     */
    @GET("{region}/feedback/subject/list/{map}/{language}")
    suspend fun getFeedbackSubjectsListByMap(
        @Path("region") region: Int,
        @Path("map") map: Int,
        @Path("language") language: String,
    ): Response<FeedbackSubjectsListResponse>

    /**
     * Sends FeedbackRequestBody with token and signature in the path and returns a
     * FeedbackResponse.
     */
    @POST("{region}/feedback/{token}/{signature}")
    suspend fun sendFeedback(
        @Path("region") region: Int,
        @Path("token") token: String,
        @Path("signature") signature: String,
        @Body body: FeedbackRequestBody,
    ): Response<FeedbackResponse>

    /**
     * Uses the same FeedbackRequestBody and FeedbackResponse as sendFeedback; only the path
     * segments after feedback change, to map then language.
     */
    @POST("{region}/feedback/{map}/{language}")
    suspend fun sendFeedbackByMapAndLanguage(
        @Path("region") region: Int,
        @Path("map") map: Int,
        @Path("language") language: String,
        @Body body: FeedbackRequestBody,
    ): Response<FeedbackResponse>

    // Others
    @GET("regions/{language}")
    suspend fun getRegions(
        @Path("language") language: String,
    ): Response<RegionsListResponse>
}
