package net.norvolin.sunanglecalculator;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorAccent = 2130968614;
        public static int colorPrimary = 2130968615;
        public static int colorPrimaryDark = 2130968616;

        private color() {
        }
    }

    public static final class drawable {
        public static int action_bar_gradient = 2131099732;

        private drawable() {
        }
    }

    public static final class id {
        public static int Azimuth = 2131165185;
        public static int AzimuthRow = 2131165186;
        public static int BMNT = 2131165187;
        public static int BMNTRow = 2131165188;
        public static int Date = 2131165190;
        public static int DateFormat = 2131165191;
        public static int DaylightRow = 2131165192;
        public static int Dec = 2131165193;
        public static int DecRow = 2131165194;
        public static int EENT = 2131165195;
        public static int EENTRow = 2131165196;
        public static int Elevation = 2131165197;
        public static int ElevationRow = 2131165198;
        public static int Illumination = 2131165200;
        public static int IllumniationRow = 2131165201;
        public static int Latitude = 2131165202;
        public static int Longitude = 2131165203;
        public static int RA = 2131165205;
        public static int RARow = 2131165206;
        public static int RadioLocal = 2131165207;
        public static int RadioMoon = 2131165208;
        public static int RadioStar = 2131165209;
        public static int RadioSun = 2131165210;
        public static int RadioZulu = 2131165211;
        public static int RefreshDateTime = 2131165212;
        public static int RiseRow = 2131165213;
        public static int RiseTime = 2131165214;
        public static int ScrollView = 2131165217;
        public static int SetRow = 2131165218;
        public static int SetTime = 2131165219;
        public static int TableLayout = 2131165220;
        public static int Time = 2131165221;
        public static int UTCOffset = 2131165222;
        public static int UTCRow = 2131165223;
        public static int UseCurrentDateTime = 2131165224;
        public static int Visible = 2131165225;
        public static int VisibleRow = 2131165226;
        public static int activityListItems = 2131165245;
        public static int azimElevHeadingRow = 2131165252;
        public static int azimRow = 2131165253;
        public static int bottomLayout = 2131165258;
        public static int bottomText = 2131165259;
        public static int buttons = 2131165261;
        public static int buttonsLayout = 2131165262;
        public static int calculatorButton = 2131165263;
        public static int checkBoxDarkMode = 2131165268;
        public static int checkBoxShowAzimElevOnMainPage = 2131165269;
        public static int checkBoxShowRiseSetOnMainPage = 2131165270;
        public static int dateSlider = 2131165280;
        public static int daylight = 2131165281;
        public static int editMagDeclination = 2131165287;
        public static int elevRow = 2131165289;
        public static int fromDate = 2131165297;
        public static int fromDateHeading = 2131165298;
        public static int ivDiagram = 2131165311;
        public static int latitude = 2131165312;
        public static int longitude = 2131165318;
        public static int moonAz = 2131165321;
        public static int moonElev = 2131165322;
        public static int moonIllumination = 2131165323;
        public static int moonRise = 2131165324;
        public static int moonSet = 2131165325;
        public static int radioAngleDMS = 2131165340;
        public static int radioAngleDecDeg = 2131165341;
        public static int radioBoth = 2131165342;
        public static int radioDateDDMMYYYY = 2131165343;
        public static int radioDateMMDDYYYY = 2131165344;
        public static int radioEastIsLeft = 2131165345;
        public static int radioEastIsRight = 2131165346;
        public static int radioLatLonDMS = 2131165347;
        public static int radioLatLonDecDeg = 2131165348;
        public static int radioMoon = 2131165349;
        public static int radioSun = 2131165350;
        public static int riseRow = 2131165354;
        public static int selectedDate = 2131165370;
        public static int selectedTime = 2131165371;
        public static int setRow = 2131165372;
        public static int slideTime = 2131165377;
        public static int spacerRow = 2131165379;
        public static int sunAz = 2131165390;
        public static int sunBMNT = 2131165391;
        public static int sunEENT = 2131165392;
        public static int sunElev = 2131165393;
        public static int sunMoonRow = 2131165394;
        public static int sunRise = 2131165395;
        public static int sunSet = 2131165396;
        public static int timeSlider = 2131165406;
        public static int toDate = 2131165410;
        public static int toDateHeading = 2131165411;
        public static int topLayout = 2131165413;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_calculator = 2131296284;
        public static int activity_forecast = 2131296285;
        public static int activity_forecast_selection = 2131296286;
        public static int activity_main = 2131296287;
        public static int activity_moon_phase = 2131296288;
        public static int activity_preferences = 2131296289;
        public static int enter_mag_declination_layout = 2131296290;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131427367;
        public static int title_activity_calculator = 2131427370;
        public static int title_activity_compass = 2131427371;
        public static int title_activity_moon_phase = 2131427372;

        private string() {
        }
    }

    public static final class style {
        public static int AppActionBar = 2131492869;
        public static int AppTheme = 2131492870;
        public static int myButtonStyle = 2131493212;
        public static int mySpinnerItemStyle = 2131493213;

        private style() {
        }
    }
}
