package signin

/** What a finished sign-in hands to LoginRewardTask. */
interface SignInOutcome
