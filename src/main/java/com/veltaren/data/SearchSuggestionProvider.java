package com.veltaren.data;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {

    public SearchSuggestionProvider() {
        // The authority must match the provider's manifest entry; DATABASE_MODE_QUERIES stores one
        // query line per suggestion.
        setupSuggestions("com.veltaren.data.SearchSuggestionProvider", DATABASE_MODE_QUERIES);
    }
}
