// Stand-in for the native "jpgexif" library that prinenix.geocam.photo.ExifManager loads (not
// served anywhere): its two JNI calls, written from ExifManager, handing the EXIF work to Debian's
// libexiv2. Data is exchanged as "Group.Tag=value;" pairs, the keys being exiv2's "Exif." keys
// less that prefix. GPS latitude and longitude go in as decimal degrees and are stored as
// degree/minute/second rationals; other rationals (altitude, direction, speed) go in as decimals.
// Reading gives the same decimals back.
#include <jni.h>

#include <exiv2/exiv2.hpp>

#include <cmath>
#include <cstdio>
#include <cstring>
#include <sstream>
#include <string>

namespace {

const std::string PREFIX = "Exif.";

bool isDegrees(const std::string& key) {
    return key == "Exif.GPSInfo.GPSLatitude" || key == "Exif.GPSInfo.GPSLongitude";
}

bool isRational(const std::string& key) {
    Exiv2::TypeId type = Exiv2::ExifKey(key).defaultTypeId();
    return type == Exiv2::unsignedRational || type == Exiv2::signedRational;
}

// 45.5125 -> "45/1 30/1 4500/100"
std::string degreesToRationals(double value) {
    double degrees = std::floor(value);
    double minutes = std::floor((value - degrees) * 60);
    long hundredthsOfSeconds = std::lround(((value - degrees) * 60 - minutes) * 6000);
    std::ostringstream out;
    out << static_cast<long>(degrees) << "/1 " << static_cast<long>(minutes) << "/1 " << hundredthsOfSeconds << "/100";
    return out.str();
}

std::string decimalToRational(double value) {
    std::ostringstream out;
    out << std::lround(value * 1000) << "/1000";
    return out.str();
}

std::string decimal(double value) {
    char text[32];
    std::snprintf(text, sizeof text, "%.6f", value);
    return text;
}

std::string toText(const Exiv2::Exifdatum& datum) {
    const std::string key = datum.key();
    if (isDegrees(key) && datum.count() == 3) {
        double value = 0;
        for (int i = 0; i < 3; i++) {
            Exiv2::Rational r = datum.toRational(i);
            if (r.second == 0) return "";
            value += static_cast<double>(r.first) / r.second / std::pow(60.0, i);
        }
        return decimal(value);
    }
    if (isRational(key) && datum.count() == 1) {
        Exiv2::Rational r = datum.toRational(0);
        return r.second == 0 ? "" : decimal(static_cast<double>(r.first) / r.second);
    }
    if (datum.typeId() == Exiv2::undefined) {
        std::string bytes(datum.size(), '\0');
        datum.copy(reinterpret_cast<Exiv2::byte*>(&bytes[0]), Exiv2::invalidByteOrder);
        return bytes;
    }
    return datum.toString();
}

bool printable(const std::string& text) {
    for (unsigned char c : text)
        if (c < 0x20 || c > 0x7e || c == ';' || c == '=') return false;
    return !text.empty();
}

std::string javaString(JNIEnv* env, jstring text) {
    const char* chars = env->GetStringUTFChars(text, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(text, chars);
    return result;
}

}  // namespace

extern "C" JNIEXPORT jint JNICALL
Java_prinenix_geocam_photo_ExifManager_WriteExifData(JNIEnv* env, jclass, jstring path, jstring data) {
    try {
        Exiv2::Image::AutoPtr image = Exiv2::ImageFactory::open(javaString(env, path));
        image->readMetadata();
        Exiv2::ExifData& exif = image->exifData();
        std::istringstream pairs(javaString(env, data));
        std::string pair;
        while (std::getline(pairs, pair, ';')) {
            size_t equals = pair.find('=');
            if (equals == std::string::npos || equals == 0) continue;
            const std::string key = PREFIX + pair.substr(0, equals);
            const std::string value = pair.substr(equals + 1);
            Exiv2::ExifKey exifKey(key);
            if (exifKey.defaultTypeId() == Exiv2::undefined) {
                Exiv2::DataValue bytes(Exiv2::undefined);
                bytes.read(reinterpret_cast<const Exiv2::byte*>(value.data()), static_cast<long>(value.size()), Exiv2::invalidByteOrder);
                exif[key].setValue(&bytes);
            } else if (isDegrees(key)) {
                exif[key].setValue(degreesToRationals(std::stod(value)));
            } else if (isRational(key) && value.find('/') == std::string::npos) {
                exif[key].setValue(decimalToRational(std::stod(value)));
            } else {
                exif[key].setValue(value);
            }
        }
        image->writeMetadata();
        return 0;
    } catch (const std::exception&) {
        return -1;
    }
}

extern "C" JNIEXPORT jint JNICALL
Java_prinenix_geocam_photo_ExifManager_ReadExifData(JNIEnv* env, jclass, jstring path, jobject buffer) {
    try {
        char* out = static_cast<char*>(env->GetDirectBufferAddress(buffer));
        jlong capacity = env->GetDirectBufferCapacity(buffer);
        if (out == nullptr || capacity <= 0) return -1;
        Exiv2::Image::AutoPtr image = Exiv2::ImageFactory::open(javaString(env, path));
        image->readMetadata();
        std::string text;
        // GPS first, so that it fits the buffer whatever else the file holds
        for (int pass = 0; pass < 2; pass++) {
            for (const Exiv2::Exifdatum& datum : image->exifData()) {
                if ((datum.groupName() == "GPSInfo") != (pass == 0)) continue;
                std::string value = toText(datum);
                std::string pair = datum.key().substr(PREFIX.size()) + "=" + value + ";";
                if (printable(value) && text.size() + pair.size() < static_cast<size_t>(capacity)) text += pair;
            }
        }
        std::memset(out, 0, static_cast<size_t>(capacity));
        std::memcpy(out, text.data(), text.size());
        return static_cast<jint>(text.size());
    } catch (const std::exception&) {
        return -1;
    }
}
