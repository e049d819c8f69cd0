/*
 * Maps a requested view model class to a new instance. Each create call wraps AppController's
 * request queue and context helper in Dagger InstanceFactory providers, builds repositories on
 * them and hands those to the generated factories, while six view models are built directly.
 * AppController.onCreate must have run first, because both fields are lateinit and reading them
 * earlier throws. Nothing is cached, so every create call gives fresh repositories and a fresh
 * view model.
 */
package com.callavia.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.callavia.android.appsetup.AppSetupViewModel
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.eedition.viewmodel.EEditionPagesViewModel
import com.callavia.android.electiondetail.ElectionDetailViewModel
import com.callavia.android.mainactivity.MainViewModel
import com.callavia.android.onboarding.OnboardingViewModel
import com.callavia.android.search.SearchRepository
import com.callavia.android.search.SearchRepositoryImpl_Factory
import com.callavia.android.search.viewmodel.AuthorViewModel
import com.callavia.android.search.viewmodel.AuthorViewModel_Factory
import com.callavia.android.search.viewmodel.ForYouViewModel
import com.callavia.android.search.viewmodel.ForYouViewModel_Factory
import com.callavia.android.sections.BookmarkRepository
import com.callavia.android.sections.BookmarkRepositoryImpl_Factory
import com.callavia.android.sections.viewmodel.BookmarkViewModel
import com.callavia.android.sections.viewmodel.BookmarkViewModel_Factory
import com.callavia.android.user.UserRepository
import com.callavia.android.user.UserRepositoryImpl_Factory
import com.callavia.android.user.UserViewModel
import com.callavia.android.user.UserViewModel_Factory
import com.callavia.android.utilities.ContextUtil
import dagger.internal.InstanceFactory

/**
 * Builds every view model of the app: those with a generated factory through it, fed by the
 * app-wide request queue and context helper, the others by their no-argument constructor.
 */
object ViewModelFactory : ViewModelProvider.Factory {

    /**
     * The cast to T holds because each branch returns an instance of the class it matched.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Read on every call, even for view models that need neither the queue nor the context
        // helper.
        val queue = InstanceFactory.create(AppController.requestQueue)
        val contextUtil = InstanceFactory.create<ContextUtil>(AppController.contextUtil)
        // Built eagerly, although only the author and For You branches use it; the other branches
        // discard it.
        val searchRepository = InstanceFactory.create<SearchRepository>(SearchRepositoryImpl_Factory.create(queue).get())
        return when (modelClass) {
            // A new user repository is made for each request, so two user view models never share
            // one.
            UserViewModel::class.java -> UserViewModel_Factory.create(
                InstanceFactory.create<UserRepository>(UserRepositoryImpl_Factory.create(queue).get()), contextUtil
            ).get()
            // Author and For You models take only the search repository, with no context helper.
            AuthorViewModel::class.java -> AuthorViewModel_Factory.create(searchRepository).get()
            ForYouViewModel::class.java -> ForYouViewModel_Factory.create(searchRepository).get()
            // Bookmark models get their own repository on the same queue, plus the context helper.
            BookmarkViewModel::class.java -> BookmarkViewModel_Factory.create(
                InstanceFactory.create<BookmarkRepository>(BookmarkRepositoryImpl_Factory.create(queue).get()), contextUtil
            ).get()
            // These view models take no constructor arguments and get no dependencies from here.
            AppSetupViewModel::class.java -> AppSetupViewModel()
            MainViewModel::class.java -> MainViewModel()
            OnboardingViewModel::class.java -> OnboardingViewModel()
            ArticleDetailViewModel::class.java -> ArticleDetailViewModel()
            EEditionPagesViewModel::class.java -> EEditionPagesViewModel()
            ElectionDetailViewModel::class.java -> ElectionDetailViewModel()
            else -> throw IllegalArgumentException("Unknown view model: ${modelClass.name}")
        } as T
    }
}
